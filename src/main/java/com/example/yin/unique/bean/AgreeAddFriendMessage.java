package com.example.yin.unique.bean;

import cn.bmob.newim.bean.BmobIMExtraMessage;
import cn.bmob.newim.bean.BmobIMMessage;

import org.json.JSONObject;

/**
 * The answer that agrees to pair; its extra holds the text to show, the agreeing user's uid and the
 * time of the request.
 */
public class AgreeAddFriendMessage extends BmobIMExtraMessage {

    private String msg;
    private String uid;
    private Long time;

    @Override
    public String getMsgType() {
        return "agree";
    }

    public static AgreeAddFriendMessage convert(BmobIMMessage message) {
        AgreeAddFriendMessage agree = new AgreeAddFriendMessage();
        JSONObject extra = AddFriendMessage.extraOf(message);
        agree.msg = AddFriendMessage.valueOf(extra, "msg");
        agree.uid = AddFriendMessage.valueOf(extra, "uid");
        agree.time = extra.isNull("time") ? null : extra.optLong("time");
        return agree;
    }

    public String getMsg() {
        return msg;
    }
}
