/*
 * Stand-in for the Bmob cloud SDK's BmobSMS: asks the stand-in server (its SMS gateway stand-in) for a code.
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.RequestSMSCodeListener;

import com.google.gson.JsonObject;

public class BmobSMS {

    public static void requestSMSCode(Context context, String phone, String template, RequestSMSCodeListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("mobilePhoneNumber", phone);
        body.addProperty("template", template);
        StandInHttp.json("POST", "/requestSmsCode", body,
                (r, e) -> listener.done(e == null ? r.get("smsId").getAsInt() : null, e));
    }
}
