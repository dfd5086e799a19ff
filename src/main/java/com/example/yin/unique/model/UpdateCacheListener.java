/*
 * Adapts the Bmob listener so callers implement only done with the error, and the result object is
 * dropped.
 */
package com.example.yin.unique.model;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

/**更新缓存的回调
 * 
 *
 */
public abstract class UpdateCacheListener extends BmobListener {

    @Override
    protected void postDone(Object o, BmobException e) {
        done(e);
    }

    public abstract void done(BmobException e);
}
