/*
 * Stand-in for the IM SDK's offline event: the messages kept while the user was away, by sender id.
 */
package cn.bmob.newim.event;

import java.util.List;
import java.util.Map;

public class OfflineMessageEvent {

    private final Map<String, List<MessageEvent>> eventMap;

    public OfflineMessageEvent(Map<String, List<MessageEvent>> eventMap) {
        this.eventMap = eventMap;
    }

    public Map<String, List<MessageEvent>> getEventMap() {
        return eventMap;
    }
}
