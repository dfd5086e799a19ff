/*
 * Stand-in for the Bmob cloud: an HTTP server on 127.0.0.1 keeping tables, SMS codes and files in memory
 * (the SMS gateway is stood in for by printing the code on the console), plus the IM relay (ImRelay).
 *
 * Wire protocol (JSON bodies; errors: 4xx status with {"code":..,"error":".."}):
 *   POST   /requestSmsCode        {"mobilePhoneNumber","template"}      -> {"smsId":n}
 *   POST   /signOrLogin           {user fields.., "smsCode"}            -> the user (new phone: created)
 *   POST   /login                 {"username","password"}               -> the user
 *   GET    /classes/<t>?where={"field":value,..}                        -> {"results":[rows]}
 *   GET    /classes/<t>/<id>                                            -> the row
 *   PUT    /classes/<t>/<id>      {field:value | {"__op":"Delete"}}     -> {"updatedAt":..}
 *   DELETE /classes/<t>/<id>                                            -> {"msg":"ok"}
 *   POST   /files/<name>          raw bytes                             -> {"filename","url"}
 *   GET    /files/<name>                                                -> the bytes
 * Rows never carry "password" back.
 */
package cn.bmob.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Unlike the Bmob REST API, which rejects calls that lack the application id and REST API key
 * headers, this server reads no request header but Host, so it serves any local client.
 */
public class StandInServer {

    private final int httpPort;
    private final int imPort;
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new Random();
    private int lastSmsId;
    private int lastFile;
    private HttpServer http;
    private ImRelay im;

    /** Ports 0 pick free ones. */
    public StandInServer(int httpPort, int imPort) {
        this.httpPort = httpPort;
        this.imPort = imPort;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        im = new ImRelay(imPort, this::publicUser);
        im.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (im != null) {
            im.stop();
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getImPort() {
        return im.getPort();
    }

    /** A copy of the stored user without the password, or null. */
    public synchronized JsonObject publicUser(String objectId) {
        JsonObject user = table("_User").get(objectId);
        return user == null ? null : strip(user);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.getInteger("bmob.port", 8090),
                Integer.getInteger("bmob.im.port", 8091));
        server.start();
        System.out.println("Stand-in cloud: HTTP on 127.0.0.1:" + server.getHttpPort()
                + ", IM relay on 127.0.0.1:" + server.getImPort());
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex.getRequestMethod(), ex.getRequestURI(), body, ex.getRequestHeaders().getFirst("Host"));
        } catch (Fail f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = error(400, "bad request: " + e);
        }
        boolean raw = reply instanceof byte[];
        byte[] out = raw ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized Object route(String method, URI uri, byte[] body, String host) {
        String path = uri.getPath();
        String call = method + " " + path;
        if (path.startsWith("/files/")) {
            String name = path.substring(7);
            if (method.equals("POST")) {
                name = ++lastFile + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(name, body);
                JsonObject o = new JsonObject();
                o.addProperty("filename", name);
                o.addProperty("url", "http://" + host + "/files/" + name);
                return o;
            }
            byte[] data = files.get(name);
            if (data == null) {
                throw new Fail(404, 101, "file not found: " + name);
            }
            return data;
        }
        JsonObject in = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, JsonObject> users = table("_User");
        if (call.equals("POST /requestSmsCode")) {
            String phone = text(in, "mobilePhoneNumber");
            if (phone == null || phone.isEmpty()) {
                throw new Fail(400, 301, "mobilePhoneNumber is empty.");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            return json("smsId", new JsonPrimitive(++lastSmsId));
        }
        if (call.equals("POST /signOrLogin")) {
            String phone = text(in, "mobilePhoneNumber");
            String code = text(in, "smsCode");
            if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
                throw new Fail(400, 207, "sms code is wrong or missing.");
            }
            smsCodes.remove(phone);
            for (JsonObject user : users.values()) {
                if (phone.equals(text(user, "mobilePhoneNumber"))) {
                    return strip(user);
                }
            }
            in.remove("smsCode");
            return strip(insert(users, in));
        }
        if (call.equals("POST /login")) {
            String name = text(in, "username");
            String password = text(in, "password");
            for (JsonObject user : users.values()) {
                if (name != null && password != null && name.equals(text(user, "username"))
                        && password.equals(text(user, "password"))) {
                    return strip(user);
                }
            }
            throw new Fail(400, 101, "username or password incorrect.");
        }
        String[] parts = path.split("/");
        if (parts.length < 3 || parts.length > 4 || !parts[1].equals("classes")) {
            throw new Fail(404, 404, "no such call: " + call);
        }
        Map<String, JsonObject> rows = table(parts[2]);
        if (parts.length == 3 && method.equals("GET")) {
            JsonObject where = new JsonObject();
            String query = uri.getRawQuery();
            if (query != null && query.startsWith("where=")) {
                where = JsonParser.parseString(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
            JsonArray results = new JsonArray();
            for (JsonObject row : rows.values()) {
                // Where values are compared by exact JSON equality, so a Bmob condition object
                // such as {"$gt":..} matches only a field that holds that very object, not a range
                // as in the Bmob cloud.
                if (where.entrySet().stream().allMatch(e -> e.getValue().equals(row.get(e.getKey())))) {
                    results.add(strip(row));
                }
            }
            return json("results", results);
        }
        String id = parts.length == 4 ? parts[3] : "";
        JsonObject row = rows.get(id);
        if (row == null) {
            throw new Fail(404, 101, "object not found for " + id + ".");
        }
        switch (method) {
            case "GET":
                return strip(row);
            case "PUT":
                for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                    JsonElement v = e.getValue();
                    // Only the Delete op is applied here; any other {"__op":..} object, such as
                    // Bmob's Increment or Add, is stored as a literal value instead of changing
                    // the field as the Bmob cloud does.
                    if (v.isJsonObject() && "Delete".equals(text(v.getAsJsonObject(), "__op"))) {
                        row.remove(e.getKey());
                    } else {
                        row.add(e.getKey(), v);
                    }
                }
                row.addProperty("updatedAt", now());
                return json("updatedAt", row.get("updatedAt"));
            case "DELETE":
                rows.remove(id);
                return json("msg", new JsonPrimitive("ok"));
            default:
                throw new Fail(404, 404, "no such call: " + call);
        }
    }

    private Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private JsonObject insert(Map<String, JsonObject> rows, JsonObject row) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        row.addProperty("objectId", id);
        row.addProperty("createdAt", now());
        row.addProperty("updatedAt", now());
        rows.put(id, row);
        return row;
    }

    private static JsonObject strip(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || !v.isJsonPrimitive() ? null : v.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject json(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = json("code", new JsonPrimitive(code));
        o.addProperty("error", message);
        return o;
    }
}
