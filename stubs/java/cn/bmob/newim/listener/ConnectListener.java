/*
 * Stand-in for the IM SDK's connect callback: the uid once logged in, or an error (main thread).
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class ConnectListener {

    public abstract void done(String uid, BmobException e);
}
