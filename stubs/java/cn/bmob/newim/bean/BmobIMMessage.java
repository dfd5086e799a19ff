/*
 * Stand-in for the IM SDK's message: content, sender and receiver ids, type, extra (JSON text),
 * creation time and whether it is transient (never stored). A received message is of this class.
 */
package cn.bmob.newim.bean;

import java.io.Serializable;

public class BmobIMMessage implements Serializable {

    private String content, fromId, toId, msgType, extra;
    private long createTime;
    private boolean isTransient;
    /** The row id in the device store (0 when not stored). */
    private long id;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getFromId() { return fromId; }
    public void setFromId(String fromId) { this.fromId = fromId; }
    public String getToId() { return toId; }
    public void setToId(String toId) { this.toId = toId; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public boolean isTransient() { return isTransient; }
    public void setTransient(boolean isTransient) { this.isTransient = isTransient; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
}
