/*
 * Stand-in for the Bmob cloud SDK's BmobUser: a row of the _User table, with login / sign-up-or-login through
 * the stand-in server and the logged-in user (the session) kept on the device in SharedPreferences.
 */
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.v3.listener.SaveListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Only login, sign-up-or-login by SMS code and logout are offered here, unlike the SDK's BmobUser,
 * which also has signUp for username and password accounts.
 */
public class BmobUser extends BmobObject {

    private static final String KEY = "currentUser";

    private String username;
    private String password;
    private String email;
    private String mobilePhoneNumber;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void login(Context context, SaveListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        call(context, "/login", body, listener);
    }

    /** Signs up (new phone) or logs in (known phone) with an SMS code. */
    public void signOrLogin(Context context, String smsCode, SaveListener listener) {
        JsonObject body = toWire();
        body.addProperty("smsCode", smsCode);
        call(context, "/signOrLogin", body, listener);
    }

    public static void logOut(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    public static <T> T getCurrentUser(Context context, Class<T> type) {
        String json = prefs(context).getString(KEY, null);
        return json == null ? null : fromWire(JsonParser.parseString(json).getAsJsonObject(), type);
    }

    private static void call(Context context, String path, JsonObject body, SaveListener listener) {
        Context app = Bmob.app(context);
        StandInHttp.json("POST", path, body, (user, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
                return;
            }
            prefs(app).edit().putString(KEY, user.toString()).apply();
            listener.onSuccess();
        });
    }

    /** Applies a change (set fields, {"__op":"Delete"} removals) to the session when it is that user's. */
    static void mergeSession(Context context, String objectId, JsonObject change) {
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return;
        }
        JsonObject user = JsonParser.parseString(json).getAsJsonObject();
        if (user.has("objectId") && user.get("objectId").getAsString().equals(objectId)) {
            for (Map.Entry<String, JsonElement> e : change.entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonObject() && v.getAsJsonObject().has("__op")) {
                    user.remove(e.getKey());
                } else {
                    user.add(e.getKey(), v);
                }
            }
            prefs(context).edit().putString(KEY, user.toString()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return Bmob.app(context).getSharedPreferences("bmob_standin_session", Context.MODE_PRIVATE);
    }
}
