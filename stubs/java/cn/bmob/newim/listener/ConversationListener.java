/*
 * Stand-in for the IM SDK's conversation callback: the conversation started, or an error.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.v3.exception.BmobException;

public abstract class ConversationListener {

    public abstract void done(BmobIMConversation conversation, BmobException e);
}
