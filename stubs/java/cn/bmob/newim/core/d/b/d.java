/*
 * Stand-in for the IM SDK's store of sent requests, by id, until they are answered. It is also
 * the client's request manager (BmobIMClient.requestManager).
 */
package cn.bmob.newim.core.d.b;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class d {

    private static final d INSTANCE = new d();

    private final Map<Integer, g> requests = new ConcurrentHashMap<>();

    /** The one store (the context is not needed: requests live in memory). */
    public static d a(Context context) {
        return INSTANCE;
    }

    /** Keeps a sent request until it is answered. */
    public void c(g request) {
        requests.put((int) request.id, request);
    }

    public g b(int id) {
        return requests.get(id);
    }

    /** The id is answered: the request is forgotten. */
    public void a(int id) {
        requests.remove(id);
    }
}
