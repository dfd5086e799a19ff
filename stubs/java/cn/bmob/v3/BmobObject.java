/*
 * Stand-in for the Bmob cloud SDK's BmobObject: a row of a cloud table, updated and deleted through the
 * stand-in server. Fields holding a BmobObject travel as pointers, BmobFile fields as files.
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only update and delete reach the server here, and no new row can be saved, unlike the SDK's
 * BmobObject, which also creates rows through save.
 */
public class BmobObject {

    static final Gson GSON = new Gson();

    private String objectId;
    private String createdAt;
    private String updatedAt;
    private transient List<String> removed;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Marks a field for removal by the next update. */
    public void remove(String field) {
        if (removed == null) {
            removed = new ArrayList<>();
        }
        removed.add(field);
    }

    /** Sends the fields set on this object and the removals to the row objectId. */
    public void update(Context context, String objectId, UpdateListener listener) {
        JsonObject change = toWire();
        change.remove("objectId");
        change.remove("createdAt");
        change.remove("updatedAt");
        if (removed != null) {
            for (String field : removed) {
                JsonObject op = new JsonObject();
                op.addProperty("__op", "Delete");
                change.add(field, op);
            }
        }
        Context app = Bmob.app(context);
        StandInHttp.json("PUT", "/classes/" + table(getClass()) + "/" + objectId, change, (r, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
                return;
            }
            change.add("updatedAt", r.get("updatedAt"));
            BmobUser.mergeSession(app, objectId, change);
            listener.onSuccess();
        });
    }

    public void delete(Context context, DeleteListener listener) {
        StandInHttp.json("DELETE", "/classes/" + table(getClass()) + "/" + objectId, null, (r, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
            } else {
                listener.onSuccess();
            }
        });
    }

    static String table(Class<?> type) {
        return BmobUser.class.isAssignableFrom(type) ? "_User" : type.getSimpleName();
    }

    /** The non-null fields of this object in wire form. */
    JsonObject toWire() {
        JsonObject o = new JsonObject();
        try {
            for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object v = f.get(this);
                    if (v != null) {
                        o.add(f.getName(), wire(v));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JsonElement wire(Object v) {
        if (v instanceof BmobObject) {
            JsonObject p = new JsonObject();
            p.addProperty("__type", "Pointer");
            p.addProperty("className", table(v.getClass()));
            p.addProperty("objectId", ((BmobObject) v).objectId);
            return p;
        }
        JsonElement e = GSON.toJsonTree(v);
        if (v instanceof BmobFile) {
            e.getAsJsonObject().addProperty("__type", "File");
        }
        return e;
    }

    /** A wire-form row as an object of the given class; a pointer becomes an object holding only its objectId. */
    static <T> T fromWire(JsonObject row, Class<T> type) {
        JsonObject o = row.deepCopy();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject() && v.getAsJsonObject().has("__type")
                    && "Pointer".equals(v.getAsJsonObject().get("__type").getAsString())) {
                JsonObject p = new JsonObject();
                p.add("objectId", v.getAsJsonObject().get("objectId"));
                o.add(e.getKey(), p);
            }
        }
        return GSON.fromJson(o, type);
    }
}
