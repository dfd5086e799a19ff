/*
 * Registers NewMessageListener observers and pushes an untyped event to them.
 */
package com.example.yin.unique.model;

public interface NewMessageSubject {

    //注册观察者
    void registerListener(NewMessageListener observer);

    //通知观察者更新
    void notifyListener(Object event);
}
