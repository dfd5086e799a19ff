/*
 * Stand-in for the IM SDK's received packet: its id, type and payload (UTF-8 JSON).
 */
package cn.bmob.newim.core.d;

import cn.bmob.newim.core.command.CommandType;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public final class c {

    public final short id;
    public final CommandType type;
    public final byte[] payload;

    public c(short id, CommandType type, byte[] payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    /** The payload as a JSON object. */
    public JsonObject a() {
        return JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
