/*
 * Stand-in for the IM SDK's client: the one TCP connection (AndroidAsync) to the IM relay, the
 * connected user, the device store and the sending of framed requests.
 */
package cn.bmob.newim.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.core.c.ReceiveDataHandler;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.LoginCommand;
import cn.bmob.newim.core.command.f;
import cn.bmob.newim.core.d.b.d;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.v3.exception.BmobException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class BmobIMClient {

    public static final Gson GSON = new Gson();

    private static final BmobIMClient INSTANCE = new BmobIMClient();

    /** The store of sent requests, told by the packet reader when an id is answered (it needs no context). */
    public final d requestManager = d.a(null);

    private final AtomicInteger ids = new AtomicInteger();
    private Context context;
    private LocalStore store;
    private BmobIMMessageHandler handler;
    private String uid;
    private AsyncNetworkSocket socket;
    private int attempt;

    public static BmobIMClient getInstance() {
        return INSTANCE;
    }

    /** Runs r on the main thread. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized void init(Context context) {
        close();
        uid = null;
        this.context = context.getApplicationContext();
        if (store != null) {
            store.close();
        }
        store = new LocalStore(this.context);
    }

    public LocalStore getStore() {
        return store;
    }

    public BmobIMMessageHandler getMessageHandler() {
        return handler;
    }

    public void setMessageHandler(BmobIMMessageHandler handler) {
        this.handler = handler;
    }

    /** The user of the last connect ("" before any), whose data the store gives. */
    public synchronized String getCurrentUid() {
        return uid == null ? "" : uid;
    }

    /** Connects and logs in as uid; an open connection of another uid is closed first. */
    public synchronized void connect(String uid, ConnectListener listener) {
        if (socket != null && uid.equals(this.uid)) {
            post(() -> listener.done(uid, null));
            return;
        }
        close();
        this.uid = uid;
        int mine = ++attempt;
        AsyncServer.getDefault().connectSocket(System.getProperty("bmob.host", "localhost"),
                Integer.getInteger("bmob.im.port", 8091), (ex, connected) -> {
            AsyncNetworkSocket s = (AsyncNetworkSocket) connected;
            synchronized (this) {
                if (ex == null && mine != attempt) {
                    s.close();
                    return;
                }
                if (ex == null) {
                    socket = s;
                    s.setDataCallback(new ReceiveDataHandler(context, s));
                    s.setClosedCallback(e -> dropped(s));
                    cn.bmob.newim.core.b.a.a().a(s.getRemoteAddress(), s);
                }
            }
            JsonObject login = new JsonObject();
            login.addProperty("uid", uid);
            if (ex != null || !send(CommandType.LOGIN, login, new LoginCommand(uid, listener))) {
                post(() -> listener.done(uid, new BmobException(9000, "IM connect failed: " + ex)));
            }
        });
    }

    /** Sends a request whose answer (same id) goes to the waiting command; false when not connected. */
    public boolean send(CommandType type, JsonElement body, f waiting) {
        AsyncNetworkSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            return false;
        }
        int id = Math.floorMod(ids.getAndIncrement(), 0x7fff) + 1;
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        requestManager.c(new g((short) id, type, payload));
        cn.bmob.newim.core.b.a.a().a(s.getRemoteAddress(), waiting.a(id));
        s.write(new ByteBufferList(cn.bmob.newim.core.b.b.a(type.value, id, payload)));
        return true;
    }

    private synchronized void dropped(AsyncNetworkSocket s) {
        if (socket == s) {
            socket = null;
        }
    }

    private void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
