/*
 * Stand-in for the Bmob cloud SDK's GetListener: the row fetched by objectId, on the main thread.
 */
package cn.bmob.v3.listener;

public abstract class GetListener<T> {

    public abstract void onSuccess(T object);

    public abstract void onFailure(int code, String msg);
}
