/*
 * Stand-in for the IM SDK's request: a packet sent (its payload; null for one the relay pushed)
 * and the response attached to it.
 */
package cn.bmob.newim.core.d.b;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.d.c;

public final class g {

    public final short id;
    public final CommandType type;
    public final byte[] payload;
    private c response;

    public g(short id, CommandType type, byte[] payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    public void a(c response) {
        this.response = response;
    }

    public c a() {
        return response;
    }
}
