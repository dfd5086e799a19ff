/*
 * Stand-in for the Bmob cloud SDK's BmobListener: a result handed in from any thread reaches postDone on the
 * main thread.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.StandInHttp;
import cn.bmob.v3.exception.BmobException;

public abstract class BmobListener<T> {

    protected abstract void postDone(T result, BmobException e);

    public void internalDone(T result, BmobException e) {
        StandInHttp.onMain(() -> postDone(result, e));
    }

    public void internalDone(BmobException e) {
        internalDone(null, e);
    }
}
