/*
 * Stand-in for the Bmob cloud SDK's RequestSMSCodeListener: the SMS id, or the error, on the main thread.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class RequestSMSCodeListener {

    public abstract void done(Integer smsId, BmobException e);
}
