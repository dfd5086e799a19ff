/*
 * Narrows the generic Bmob listener to a User result: postDone hands the user and the error
 * straight to the abstract done that callers implement.
 */
package com.example.yin.unique.model;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

import com.example.yin.unique.bean.User;

/**查询用户信息的监听器
 * 
 */
public abstract class QueryUserListener extends BmobListener<User> {

    @Override
    protected void postDone(User user, BmobException e) {
        done(user, e);
    }

    public abstract void done(User user, BmobException e);
}
