package com.example.yin.unique.bean;

import cn.bmob.newim.bean.BmobIMExtraMessage;
import cn.bmob.newim.bean.BmobIMMessage;

import org.json.JSONObject;

/**
 * The answer that agrees to pair; of its extra, only the text to show is read.
 */
public class AgreeAddFriendMessage extends BmobIMExtraMessage {

    private String msg;

    @Override
    public String getMsgType() {
        return "agree";
    }

    public static AgreeAddFriendMessage convert(BmobIMMessage message) {
        AgreeAddFriendMessage agree = new AgreeAddFriendMessage();
        JSONObject extra = AddFriendMessage.extraOf(message);
        agree.msg = AddFriendMessage.valueOf(extra, "msg");
        return agree;
    }

    public String getMsg() {
        return msg;
    }
}
