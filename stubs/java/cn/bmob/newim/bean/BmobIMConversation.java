/*
 * Stand-in for the IM SDK's conversation: the connected user's exchange with one other user
 * (conversationId = that user's id). A transient conversation stores nothing on the device.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.SendCommand;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

public class BmobIMConversation {

    private String conversationId, conversationTitle, conversationIcon;
    private boolean isTransient;

    public BmobIMConversation(String conversationId, String conversationTitle, String conversationIcon, boolean isTransient) {
        this.conversationId = conversationId;
        this.conversationTitle = conversationTitle;
        this.conversationIcon = conversationIcon;
        this.isTransient = isTransient;
    }

    /** The conversation to send and query through; the client is the one BmobIMClient. */
    public static BmobIMConversation obtain(BmobIMClient client, BmobIMConversation conversation) {
        return conversation;
    }

    public String getConversationId() { return conversationId; }
    public String getConversationTitle() { return conversationTitle; }
    public void setConversationTitle(String title) { this.conversationTitle = title; }
    public String getConversationIcon() { return conversationIcon; }
    public void setConversationIcon(String icon) { this.conversationIcon = icon; }
    public boolean isTransient() { return isTransient; }

    /** Sends through the relay; on its answer the message is stored (unless transient) and done is called. */
    public void sendMessage(BmobIMMessage msg, MessageSendListener listener) {
        BmobIMClient client = BmobIMClient.getInstance();
        msg.setFromId(client.getCurrentUid());
        msg.setToId(conversationId);
        msg.setCreateTime(System.currentTimeMillis());
        msg.setMsgType(msg.getMsgType());
        msg.setTransient(isTransient);
        if (!client.send(CommandType.SEND, BmobIMClient.GSON.toJsonTree(msg, BmobIMMessage.class), new SendCommand(msg, listener))) {
            BmobIMClient.post(() -> listener.done(msg, new BmobException(9000, "IM not connected")));
        }
    }

    /** The newest limit stored messages (msg null) or the limit before msg, oldest first. */
    public void queryMessages(BmobIMMessage msg, int limit, MessagesQueryListener listener) {
        listener.done(BmobIMClient.getInstance().getStore().messages(owner(), conversationId, msg, limit), null);
    }

    /** Stores this conversation's title and icon. */
    public void updateLocalCache() {
        if (!isTransient) {
            BmobIMClient.getInstance().getStore().save(owner(), this);
        }
    }

    /** Deletes the stored messages of this conversation (and the conversation unless kept). */
    public void clearMessage(boolean keepConversation, MessageListener listener) {
        BmobIMClient.getInstance().getStore().clear(owner(), conversationId, keepConversation);
        listener.done(null);
    }

    private static String owner() {
        return BmobIMClient.getInstance().getCurrentUid();
    }
}
