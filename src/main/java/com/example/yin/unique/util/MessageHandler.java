/*
 * Receives Bmob IM messages, both online and offline, and routes them. Messages whose type value
 * is 0 are custom friend requests or agreements, and all others go to the single registered
 * NewMessageListener. An "add" request swaps in a fragment showing the requester and may post a
 * notification. An "agree" reply saves the sender as the current user's uniquer on the server,
 * then locally, then shows the main fragment and a notification. Online messages refresh cached
 * user info before routing, and both paths skip work when no user is logged in.
 */
package com.example.yin.unique.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.notification.BmobNotificationManager;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.AddFriendMessage;
import com.example.yin.unique.bean.AgreeAddFriendMessage;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.db.NewFriend;
import com.example.yin.unique.model.NewMessageListener;
import com.example.yin.unique.model.NewMessageSubject;
import com.example.yin.unique.model.UpdateCacheListener;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.AskForUniquerFragment;
import com.example.yin.unique.ui.MainActivity;
import com.example.yin.unique.ui.MainFragment;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageHandler extends BmobIMMessageHandler implements NewMessageSubject {
    private Context context;
    /**
     * This reference is taken once, when the handler is built; the "agree" success callback uses
     * it, while the "add" branch looks the instance up again.
     */
    private MainActivity mainActivity = MainActivity.getInstance();
    /**
     * Only one listener is held, and registering again replaces it; notifyListener calls it
     * directly, so registration must happen before any non-custom message arrives.
     */
    private NewMessageListener listener;

    public MessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void registerListener(NewMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyListener(Object o) {
        listener.upDate(o);
    }

    @Override
    public void onMessageReceive(MessageEvent event) {
        //在线消息
        if (UserModel.getInstance().getCurrentUser() != null) {
            executeMessage(event);
        }
    }

    @Override
    public void onOfflineReceive(OfflineMessageEvent event) {
        //离线消息
        UserModel userModel = UserModel.getInstance();
        User currentUser = userModel.getCurrentUser();
        if (currentUser == null) {
            Log.e("yzh", "onOfflineReceive current = null");
            return;
        }
        // Each map value is a list of events; entries are processed one after another, and within
        // an entry the list is processed in order.
        Map<String, List<MessageEvent>> map = event.getEventMap();

        //逐条处理离线消息
        Iterator<Map.Entry<String, List<MessageEvent>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<MessageEvent>> entry = iterator.next();
            List<MessageEvent> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                MessageEvent msgEvent = list.get(i);
                BmobIMMessage message = msgEvent.getMessage();
                // Type value 0 routes to custom-message handling; any other value is forwarded to
                // the listener as ordinary content.
                if (BmobIMMessageType.getMessageTypeValue(message.getMsgType()) == 0) {
                    processCustomMessage(message, msgEvent.getFromUserInfo());
                } else {
                    notifyListener(message);
                }
                Log.e(Constant.TAG, "onOfflineReceive: message = " + message);
            }
        }
    }

    private void executeMessage(final MessageEvent event) {
        // Routing happens inside the cache-update callback, so it waits for that update to finish;
        // the exception argument is not checked, so routing also runs after a failed update.
        UserModel.getInstance().updateUserInfo(event, new UpdateCacheListener() {
            @Override
            public void done(BmobException e) {
                BmobIMMessage msg = event.getMessage();
                if (BmobIMMessageType.getMessageTypeValue(msg.getMsgType()) == 0) {

                    //处理自定义消息类型
                    processCustomMessage(msg, event.getFromUserInfo());
                } else {

                    //处理接收的消息
                    Log.e(Constant.TAG,"executeMessage : 接收到消息： "+msg);
                    Log.e(Constant.TAG,"notifyListener: listener = " + listener);
                    notifyListener(msg);
                }
            }
        });
    }

    /**
     * 处理自定义消息
     */
    private void processCustomMessage(BmobIMMessage message, BmobIMUserInfo fromUserInfo) {

        String type = message.getMsgType();//获取自定义消息的类型
        // The conversion runs before the type is checked, so every custom type is converted to a
        // NewFriend, including types that end in the toast branch.
        NewFriend friend = AddFriendMessage.convert(message);

        Log.d("yzh", "processCustomMessage: friend = " + friend + " ,friend.uid = " + friend.getUid());

        // Type strings are compared exactly; anything other than "add" or "agree" only shows a
        // toast with its type, content and extra.
        if (type.equals("add")) {
            //添加请求
            //跳转到添加好友fragment显示
            AskForUniquerFragment frag = AskForUniquerFragment.newInstant(friend);
            // The fragment is swapped at once, whether or not MainActivity is on top; the
            // notification is posted only when it is not on top.
            MainActivity.getInstance().replaceFragment(R.id.frame, frag);

            Log.d("yzh", "friend.getName() = " + friend.getName());
            showAddNotify(friend);

        } else if (type.equals("agree")) {
            //同意添加好友
            final AgreeAddFriendMessage agreeMessage = AgreeAddFriendMessage.convert(message);
            final User currentUser = UserModel.getInstance().getCurrentUser();

            final String uniquerId = friend.getUid();
            Log.d("yzh", "friend = " + friend + "friend.name = " + friend.getName() + " ,uniquerId = " + uniquerId);

            //重新设置当前用户的UniquerId

            User newUser = new User();
            // A fresh User with only the uniquer id set is sent as the update for the current
            // user's object id.
            newUser.setUniquerId(uniquerId);

            newUser.update(context,currentUser.getObjectId(),new UpdateListener() {
                @Override
                public void onSuccess() {
                    Log.d("yzh", "processCustomMessage : 绑定成功");

                    mainActivity.replaceFragment(R.id.frame, MainFragment.getInstance());
                    // The cached current user changes only after the server confirms the update;
                    // on failure both copies stay unchanged and a toast shows the error.
                    currentUser.setUniquerId(uniquerId);//获取了对方的信息后手动设置当前用户的UniquerId
                    showAgreeNotify(fromUserInfo, agreeMessage);
                }

                @Override
                public void onFailure(int i, String s) {
                    Log.d("yzh", "绑定失败" + s);
                    Toast.makeText(context, "绑定失败" + s, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, "接收到的自定义消息：" + message.getMsgType() + "," + message.getContent() + "," + message.getExtra(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts nothing while MainActivity is on top; otherwise the tap intent carries the NewFriend
     * under "add" inside the "bundle" extra.
     */
    private void showAddNotify(NewFriend friend) {
        if (!MainActivity.isMainActivityInTop) {
            Intent pintent = new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("add", friend);
            pintent.putExtra("bundle", bundle);
            pintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);//使得Activity在任务栈中只有一份实例
            //设置图片,通知标题等属性
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mail_launch_96);
            BmobNotificationManager.getInstance(context).showNotification(largeIcon, friend.getName(), friend.getMsg(), friend.getName() + "请求添加你为朋友", pintent);
        }
    }

    private void showAgreeNotify(BmobIMUserInfo info, AgreeAddFriendMessage agree) {
        Log.d("yzh", "showAgreeNotify: ");
        Intent intent;
        // When MainActivity is on top, an empty intent with no target component is used for the
        // notification.
        if (MainActivity.isMainActivityInTop) {
            //触发一个空intent
            intent = new Intent();
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);//使得Activity在任务栈中只有一份实例
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);//使得Activity在任务栈中只有一份实例
        //设置图片,通知标题等属性
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mail_launch_96);
        // The sender's name is the title, and the agreement's message text fills both text
        // arguments.
        BmobNotificationManager.getInstance(context).showNotification(largeIcon, info.getName(), agree.getMsg(), agree.getMsg(), intent);
    }
}
