/*
 * Posts a "new letter" notification when the alarm broadcast arrives, and tapping it reopens
 * MainActivity with an empty "bundle" extra. The title is the username of the current user's
 * uniquer when both the user and that uniquer are known. Otherwise the title is a fixed greeting,
 * and the other text is the same in both cases.
 */
package com.example.yin.unique.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.bmob.newim.notification.BmobNotificationManager;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent pintent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        pintent.putExtra("bundle", bundle);

        // NEW_TASK lets the activity be started from this non-activity context, and CLEAR_TOP
        // removes any activities stacked above an existing MainActivity.
        pintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置图片,通知标题等属性
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mail_launch_96);

        UserModel userModel = UserModel.getInstance();
        // No user is cached once logged out; the letter is still announced.
        User currentUser = userModel.getCurrentUser();
        // A logged-out user gives null here, and so does a user with no uniquer; either one picks
        // the generic branch below.
        User myUniquer = currentUser == null ? null : currentUser.getMyUniquer();

        if (myUniquer != null) {
            BmobNotificationManager.getInstance(context).
                    showNotification(largeIcon, myUniquer.getUsername(), "新收到一封信!",
                            "收到一封信", pintent);
        } else {
            BmobNotificationManager.getInstance(context).
                    showNotification(largeIcon, "嘿!", "新收到一封信!",
                            "收到一封信", pintent);
        }

    }
}
