/*
 * Stand-in for the IM SDK's command: what is done with the packet of one id.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.d.b.g;
import cn.bmob.v3.exception.BmobException;

import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncNetworkSocket;

public abstract class f {

    private int id;

    public f a(int id) {
        this.id = id;
        return this;
    }

    /** The key (packet id) it is registered under. */
    public int a() {
        return id;
    }

    /** Runs on the request the received packet (request.a()) belongs to. */
    public abstract void a(Context context, AsyncNetworkSocket socket, g request);

    /** The error an answer carries ({"code":..,"error":".."}), or null for {"ok":true}. */
    static BmobException error(JsonObject answer) {
        return answer.has("error") ? new BmobException(answer.get("code").getAsInt(), answer.get("error").getAsString()) : null;
    }
}
