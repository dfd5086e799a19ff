/*
 * Stand-in for the IM SDK's offline command: the batch the relay hands over at login
 * ({"list":[push, ..]}) is stored like pushes and handed to the handler as one event,
 * grouped by sender.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;

import com.google.gson.JsonElement;
import com.koushikdutta.async.AsyncNetworkSocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OfflineCommand extends f {

    @Override
    public void a(Context context, AsyncNetworkSocket socket, g request) {
        Map<String, List<MessageEvent>> events = new LinkedHashMap<>();
        for (JsonElement item : request.a().a().getAsJsonArray("list")) {
            MessageEvent event = PushCommand.event(item.getAsJsonObject());
            events.computeIfAbsent(event.getFromUserInfo().getUserId(), k -> new ArrayList<>()).add(event);
        }
        BmobIMMessageHandler handler = BmobIMClient.getInstance().getMessageHandler();
        if (handler != null) {
            BmobIMClient.post(() -> handler.onOfflineReceive(new OfflineMessageEvent(events)));
        }
    }
}
