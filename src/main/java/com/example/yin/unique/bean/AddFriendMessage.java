/*
 * Turns a received pairing request into a NewFriend. extraOf parses the message's extra JSON,
 * valueOf pulls each field out of it, and the message's content and creation time fill the rest.
 * Both helpers are package-level, and AgreeAddFriendMessage reuses them.
 */
package com.example.yin.unique.bean;

import cn.bmob.newim.bean.BmobIMExtraMessage;
import cn.bmob.newim.bean.BmobIMMessage;

import com.example.yin.unique.db.NewFriend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to pair; its extra holds the asker's name, avatar and uid.
 */
public class AddFriendMessage extends BmobIMExtraMessage {

    @Override
    public String getMsgType() {
        return "add";
    }

    /**
     * A missing or unparsable extra leaves name, avatar and uid null instead of throwing.
     */
    public static NewFriend convert(BmobIMMessage msg) {
        NewFriend friend = new NewFriend();
        JSONObject extra = extraOf(msg);
        friend.setName(valueOf(extra, "name"));
        friend.setAvatar(valueOf(extra, "avatar"));
        friend.setUid(valueOf(extra, "uid"));
        friend.setMsg(msg.getContent());
        friend.setTime(msg.getCreateTime());
        return friend;
    }

    static JSONObject extraOf(BmobIMMessage msg) {
        try {
            // A null extra and malformed JSON both give an empty object, so callers never see a
            // JSONException.
            return msg.getExtra() == null ? new JSONObject() : new JSONObject(msg.getExtra());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static String valueOf(JSONObject extra, String key) {
        // isNull is true for an absent key as well as for an explicit JSON null. optString turns
        // any other value into text, so {"uid":5} gives "5".
        return extra.isNull(key) ? null : extra.optString(key);
    }
}
