/*
 * Stand-in for the IM SDK's message handler: told of each pushed message and of the offline
 * batch at login, on the main thread.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;

public abstract class BmobIMMessageHandler {

    public void onMessageReceive(MessageEvent event) {
    }

    public void onOfflineReceive(OfflineMessageEvent event) {
    }
}
