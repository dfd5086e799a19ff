/*
 * Stand-in for the Bmob cloud SDK's BmobQuery: equal-to queries on a cloud table through the stand-in server.
 * The row class T is read from the listener's generic superclass (e.g. new FindListener<User>() {...}).
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Only equal-to conditions are kept here, unlike the SDK's BmobQuery, which also offers other
 * conditions such as not-equal and greater-than, along with limits and ordering.
 */
public class BmobQuery<T> {

    private final JsonObject where = new JsonObject();

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.add(key, BmobObject.wire(value));
        return this;
    }

    public void findObjects(Context context, FindListener<T> listener) {
        Class<T> type = rowClass(listener);
        String path = "/classes/" + BmobObject.table(type) + "?where="
                + URLEncoder.encode(where.toString(), StandardCharsets.UTF_8);
        StandInHttp.json("GET", path, null, (r, e) -> {
            if (e != null) {
                listener.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            List<T> list = new ArrayList<>();
            for (JsonElement row : r.getAsJsonArray("results")) {
                list.add(BmobObject.fromWire(row.getAsJsonObject(), type));
            }
            listener.onSuccess(list);
        });
    }

    public void getObject(Context context, String objectId, GetListener<T> listener) {
        Class<T> type = rowClass(listener);
        StandInHttp.json("GET", "/classes/" + BmobObject.table(type) + "/" + objectId, null, (r, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
            } else {
                listener.onSuccess(BmobObject.fromWire(r, type));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> rowClass(Object listener) {
        ParameterizedType t = (ParameterizedType) listener.getClass().getGenericSuperclass();
        return (Class<T>) t.getActualTypeArguments()[0];
    }
}
