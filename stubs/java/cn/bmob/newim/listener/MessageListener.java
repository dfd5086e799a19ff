/*
 * Stand-in for the IM SDK's plain callback: null on success, else the error.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class MessageListener {

    public abstract void done(BmobException e);
}
