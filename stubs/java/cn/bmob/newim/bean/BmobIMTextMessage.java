/*
 * Stand-in for the IM SDK's text message: a message of type "txt".
 */
package cn.bmob.newim.bean;

public class BmobIMTextMessage extends BmobIMMessage {

    @Override
    public String getMsgType() {
        return "txt";
    }
}
