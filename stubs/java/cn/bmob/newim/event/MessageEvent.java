/*
 * Stand-in for the IM SDK's received-message event: the receiver's conversation with the sender,
 * the sender's info and the message.
 */
package cn.bmob.newim.event;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

public class MessageEvent {

    private final BmobIMConversation conversation;
    private final BmobIMUserInfo fromUserInfo;
    private final BmobIMMessage message;

    public MessageEvent(BmobIMConversation conversation, BmobIMUserInfo fromUserInfo, BmobIMMessage message) {
        this.conversation = conversation;
        this.fromUserInfo = fromUserInfo;
        this.message = message;
    }

    public BmobIMConversation getConversation() { return conversation; }
    public BmobIMUserInfo getFromUserInfo() { return fromUserInfo; }
    public BmobIMMessage getMessage() { return message; }
}
