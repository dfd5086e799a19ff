/*
 * Stand-in for the IM SDK's message query callback: the messages found, oldest first, or an error.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

public abstract class MessagesQueryListener {

    public abstract void done(List<BmobIMMessage> list, BmobException e);
}
