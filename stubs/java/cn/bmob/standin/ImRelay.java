/*
 * Stand-in for the BmobIM server: a TCP relay on this machine (skeleton, filled by the IM stand-in).
 */
package cn.bmob.standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.function.Function;

public class ImRelay {

    /**
     * @param port       the port to listen on, on 127.0.0.1; 0 picks a free one
     * @param userLookup gives the stored user (no password) for an objectId, or null
     */
    public ImRelay(int port, Function<String, JsonObject> userLookup) {
    }

    public void start() throws IOException {
    }

    public void stop() {
    }

    public int getPort() {
        return 0;
    }
}
