/*
 * Stand-in for the IM SDK's packet types: the type field of a packet and the command for it.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;

public enum CommandType {
    UNKNOWN(0), LOGIN(1), SEND(2), PUSH(3), OFFLINE(4);

    public final int value;

    CommandType(int value) {
        this.value = value;
    }

    public static CommandType a(int value) {
        for (CommandType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /** The command for a packet no request waits for: a push, an offline batch, or one only logged. */
    public f newCommand() {
        if (this == PUSH) {
            return new PushCommand();
        }
        if (this == OFFLINE) {
            return new OfflineCommand();
        }
        return new f() {
            @Override
            public void a(Context context, AsyncNetworkSocket socket, g request) {
                IMLogger.c("no request waits for " + name() + " packet " + a());
            }
        };
    }
}
