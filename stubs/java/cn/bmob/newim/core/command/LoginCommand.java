/*
 * Stand-in for the IM SDK's login command: waits for the relay's answer to a login.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

public final class LoginCommand extends f {

    private final String uid;
    private final ConnectListener listener;

    public LoginCommand(String uid, ConnectListener listener) {
        this.uid = uid;
        this.listener = listener;
    }

    @Override
    public void a(Context context, AsyncNetworkSocket socket, g request) {
        BmobException e = error(request.a().a());
        BmobIMClient.post(() -> listener.done(uid, e));
    }
}
