/*
 * Stand-in for the IM SDK's notification helper: shows an Android notification that opens an
 * intent, and cancels them all.
 */
package cn.bmob.newim.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

public class BmobNotificationManager {

    private static final String CHANNEL = "messages";
    private static int nextId;

    private final Context context;
    private final NotificationManager manager;

    private BmobNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static BmobNotificationManager getInstance(Context context) {
        return new BmobNotificationManager(context);
    }

    public void showNotification(Bitmap largeIcon, String title, String content, String ticker, Intent intent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int id = ++nextId;
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_action_chat)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(id, builder.build());
    }

    public void cancelNotification() {
        manager.cancelAll();
    }
}
