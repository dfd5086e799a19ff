/*
 * Stand-in for the IM SDK's send callback: the message once the relay took it, or an error (main thread).
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;

public abstract class MessageSendListener {

    public abstract void done(BmobIMMessage msg, BmobException e);
}
