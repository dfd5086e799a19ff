/*
 * Stand-in for the BmobIM server: a TCP relay on this machine. Clients log in with their user id;
 * a message for a logged-in user is pushed to it at once, one for a user not logged in is kept and
 * handed over as one offline batch when that user logs in.
 *
 * Packets, both ways: 4-byte big-endian length n, then n bytes: 2-byte version (1), 4-byte type,
 * 4-byte id, UTF-8 JSON payload. Types:
 *   1 LOGIN   client {"uid":..}; answer (type 1, same id) {"ok":true} or {"code":..,"error":..}
 *   2 SEND    client: the message {"content","fromId","toId","msgType","extra","createTime","isTransient"};
 *             answer (type 2, same id) {"ok":true} or an error
 *   3 PUSH    relay, id 0: {"msg":{the message, fromId = the sender},"from":{"userId","name","avatar"}}
 *   4 OFFLINE relay, id 0, right after the login answer: {"list":[push payloads, oldest first]}
 */
package cn.bmob.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ImRelay {

    public static final int LOGIN = 1, SEND = 2, PUSH = 3, OFFLINE = 4;

    private final int port;
    private final Function<String, JsonObject> userLookup;
    private final Map<String, Socket> online = new HashMap<>();
    private final Map<String, JsonArray> offline = new HashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    /**
     * @param port       the port to listen on, on 127.0.0.1; 0 picks a free one
     * @param userLookup gives the stored user (no password) for an objectId, or null
     */
    public ImRelay(int port, Function<String, JsonObject> userLookup) {
        this.port = port;
        this.userLookup = userLookup;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            close(s);
        }
    }

    public int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    private void serve(Socket s) {
        String uid = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                ByteBuffer b = ByteBuffer.wrap(packet);
                b.getShort();
                int type = b.getInt();
                int id = b.getInt();
                JsonObject body = JsonParser.parseString(new String(packet, 10, packet.length - 10, StandardCharsets.UTF_8)).getAsJsonObject();
                if (type == LOGIN && body.has("uid")) {
                    uid = body.get("uid").getAsString();
                    synchronized (this) {
                        online.put(uid, s);
                        write(s, LOGIN, id, answer(null));
                        JsonArray kept = offline.remove(uid);
                        if (kept != null) {
                            JsonObject batch = new JsonObject();
                            batch.add("list", kept);
                            write(s, OFFLINE, 0, batch);
                        }
                    }
                } else if (type == SEND && uid != null && body.has("toId")) {
                    relay(uid, body);
                    write(s, SEND, id, answer(null));
                } else {
                    write(s, type, id, answer(uid == null ? "not logged in" : "bad request"));
                }
            }
        } catch (IOException | RuntimeException e) {
            // closed, or a broken packet: the connection ends
        } finally {
            synchronized (this) {
                if (uid != null && online.get(uid) == s) {
                    online.remove(uid);
                }
            }
            sockets.remove(s);
            close(s);
        }
    }

    /** Pushes the message to its receiver, or keeps it for the receiver's next login. */
    private void relay(String uid, JsonObject msg) {
        msg.addProperty("fromId", uid);
        JsonObject user = userLookup.apply(uid);
        JsonObject from = new JsonObject();
        from.addProperty("userId", uid);
        String name = text(user, "username");
        from.addProperty("name", name == null ? uid : name);
        from.addProperty("avatar", text(user, "avatar"));
        JsonObject push = new JsonObject();
        push.add("msg", msg);
        push.add("from", from);
        String to = msg.get("toId").getAsString();
        synchronized (this) {
            Socket target = online.get(to);
            try {
                if (target == null) {
                    throw new IOException("offline");
                }
                write(target, PUSH, 0, push);
            } catch (IOException e) {
                offline.computeIfAbsent(to, k -> new JsonArray()).add(push);
            }
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject answer(String error) {
        JsonObject o = new JsonObject();
        if (error == null) {
            o.addProperty("ok", true);
        } else {
            o.addProperty("code", 9015);
            o.addProperty("error", error);
        }
        return o;
    }

    private static void write(Socket s, int type, int id, JsonObject body) throws IOException {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] packet = ByteBuffer.allocate(14 + payload.length).putInt(10 + payload.length).putShort((short) 1)
                .putInt(type).putInt(id).put(payload).array();
        synchronized (s) {
            s.getOutputStream().write(packet);
            s.getOutputStream().flush();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "im-relay");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
