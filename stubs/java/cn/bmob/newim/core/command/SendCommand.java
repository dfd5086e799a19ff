/*
 * Stand-in for the IM SDK's send command: waits for the relay's answer to a sent message, then
 * stores the message (unless transient) and tells the MessageSendListener.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

public final class SendCommand extends f {

    private final BmobIMMessage message;
    private final MessageSendListener listener;

    public SendCommand(BmobIMMessage message, MessageSendListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void a(Context context, AsyncNetworkSocket socket, g request) {
        BmobException e = error(request.a().a());
        if (e == null && !message.isTransient()) {
            BmobIMClient.getInstance().getStore().save(message.getFromId(), message);
        }
        BmobIMClient.post(() -> listener.done(message, e));
    }
}
