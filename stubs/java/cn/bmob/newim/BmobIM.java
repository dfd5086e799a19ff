/*
 * Stand-in for the IM SDK's entry point: set-up, the connection to the IM relay and the
 * connected user's conversations kept on the device.
 */
package cn.bmob.newim;

import android.content.Context;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.LocalStore;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConversationListener;

import java.util.List;

public class BmobIM {

    private static final BmobIM INSTANCE = new BmobIM();

    public static void init(Context context) {
        BmobIMClient.getInstance().init(context);
    }

    public static BmobIM getInstance() {
        return INSTANCE;
    }

    public static void registerDefaultMessageHandler(BmobIMMessageHandler handler) {
        BmobIMClient.getInstance().setMessageHandler(handler);
    }

    /** Connects to bmob.host:bmob.im.port and logs in as uid; the listener hears of it on the main thread. */
    public static void connect(String uid, ConnectListener listener) {
        BmobIMClient.getInstance().connect(uid, listener);
    }

    public List<BmobIMConversation> loadAllConversation() {
        return store().conversations(owner());
    }

    /** Gets or creates (and stores) the conversation with that user; the listener is called before this returns. */
    public void startPrivateConversation(BmobIMUserInfo info, ConversationListener listener) {
        startPrivateConversation(info, false, listener);
    }

    /** As above; a transient conversation is neither looked up nor stored. */
    public BmobIMConversation startPrivateConversation(BmobIMUserInfo info, boolean isTransient, ConversationListener listener) {
        BmobIMConversation conversation = isTransient ? null : store().conversation(owner(), info.getUserId());
        if (conversation == null) {
            conversation = new BmobIMConversation(info.getUserId(), info.getName(), info.getAvatar(), isTransient);
            if (!isTransient) {
                updateConversation(conversation);
                updateUserInfo(info);
            }
        }
        if (listener != null) {
            listener.done(conversation, null);
        }
        return conversation;
    }

    public void updateUserInfo(BmobIMUserInfo info) {
        store().save(info);
    }

    public void updateConversation(BmobIMConversation conversation) {
        store().save(owner(), conversation);
    }

    private static LocalStore store() {
        return BmobIMClient.getInstance().getStore();
    }

    private static String owner() {
        return BmobIMClient.getInstance().getCurrentUid();
    }
}
