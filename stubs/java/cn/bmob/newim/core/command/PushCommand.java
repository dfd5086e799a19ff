/*
 * Stand-in for the IM SDK's push command: a message the relay pushes
 * ({"msg":{..},"from":{"userId","name","avatar"}}) is stored (unless transient) with its
 * conversation, then handed to the registered message handler.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;

import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncNetworkSocket;

public final class PushCommand extends f {

    @Override
    public void a(Context context, AsyncNetworkSocket socket, g request) {
        MessageEvent event = event(request.a().a());
        BmobIMMessageHandler handler = BmobIMClient.getInstance().getMessageHandler();
        if (handler != null) {
            BmobIMClient.post(() -> handler.onMessageReceive(event));
        }
    }

    static MessageEvent event(JsonObject item) {
        BmobIMClient client = BmobIMClient.getInstance();
        BmobIMMessage message = BmobIMClient.GSON.fromJson(item.get("msg"), BmobIMMessage.class);
        BmobIMUserInfo from = BmobIMClient.GSON.fromJson(item.get("from"), BmobIMUserInfo.class);
        BmobIMConversation conversation = BmobIM.getInstance().startPrivateConversation(from, message.isTransient(), null);
        if (!message.isTransient()) {
            client.getStore().save(client.getCurrentUid(), message);
        }
        return new MessageEvent(conversation, from, message);
    }
}
