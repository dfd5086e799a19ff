/*
 * Stand-in for the IM SDK's custom message: subclasses name their type by getMsgType() and
 * carry a map as the extra.
 */
package cn.bmob.newim.bean;

import com.google.gson.Gson;

import java.util.Map;

public class BmobIMExtraMessage extends BmobIMMessage {

    /** Sets the extra to the map as JSON. */
    public void setExtraMap(Map<String, Object> map) {
        setExtra(new Gson().toJson(map));
    }
}
