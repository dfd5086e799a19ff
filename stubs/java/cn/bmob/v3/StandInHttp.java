/*
 * Part of the stand-in for the Bmob cloud SDK (no counterpart in it): the HTTP calls to the stand-in server
 * (bmob.host / bmob.port, read at call time), made on a background thread with the result posted to the main thread.
 */
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInHttp {

    public interface Done<T> {
        void done(T result, BmobException e);
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bmob-standin-http");
        t.setDaemon(true);
        return t;
    });

    private StandInHttp() {
    }

    public static String base() {
        return "http://" + System.getProperty("bmob.host", "localhost") + ":" + Integer.getInteger("bmob.port", 8090);
    }

    /** Sends a JSON body (or none) to a path of the server and gives back the JSON reply. */
    public static void json(String method, String path, JsonObject body, Done<JsonObject> done) {
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        run(() -> JsonParser.parseString(new String(send(method, base() + path, data, "application/json"),
                StandardCharsets.UTF_8)).getAsJsonObject(), done);
    }

    /** Sends raw bytes (or none) to a full url and gives back the raw reply. */
    public static void bytes(String method, String url, byte[] body, Done<byte[]> done) {
        run(() -> send(method, url, body, "application/octet-stream"), done);
    }

    public static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static <T> void run(Callable<T> work, Done<T> done) {
        POOL.execute(() -> {
            T result = null;
            BmobException error = null;
            try {
                result = work.call();
            } catch (BmobException e) {
                error = e;
            } catch (Exception e) {
                error = new BmobException(-1, "cloud call failed: " + e);
            }
            T r = result;
            BmobException err = error;
            new Handler(Looper.getMainLooper()).post(() -> done.done(r, err));
        });
    }

    private static byte[] send(String method, String url, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (status >= 400) {
                JsonObject e = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                throw new BmobException(e.get("code").getAsInt(), e.get("error").getAsString());
            }
            return data;
        } finally {
            c.disconnect();
        }
    }
}
