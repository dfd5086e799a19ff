/*
 * Carries the asker's uid, name and avatar, the request text and its creation time.
 * AddFriendMessage.convert fills every field from one incoming message. It holds no logic of its
 * own, and any String field is null when the message lacked it.
 */
package com.example.yin.unique.db;

import java.io.Serializable;

/**
 * The user who asks to pair, as a pairing request carries it.
 */
public class NewFriend implements Serializable {

    private String uid;
    private String name;
    private String avatar;
    private String msg;
    private Long time;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
