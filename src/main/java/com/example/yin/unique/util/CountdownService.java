/*
 * Schedules the letter alarm. It reads an elapsed time and a letter from the "bundle" extra, then
 * sets a wakeup alarm for the moment a full day will have passed, and stops itself. The alarm
 * broadcasts to AlarmReceiver, with the letter carried under "bundle_service".
 */
package com.example.yin.unique.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cn.bmob.newim.bean.BmobIMMessage;

public class CountdownService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getBundleExtra("bundle");
        // This is the elapsed time in milliseconds; for example, 6 hours (21,600,000) leaves
        // 64,800,000 ms, so the alarm fires 18 hours from now.
        long timing = bundle.getLong("timing");
        BmobIMMessage letter = (BmobIMMessage) bundle.getSerializable("letter");

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        //剩余时间 = 一整天 - 已经过的时间
        long time = Constant.WHOLE_DAY - timing;
        // The variable timing is reused to hold the absolute wall-clock trigger time that
        // RTC_WAKEUP expects.
        timing = System.currentTimeMillis() + time;

        Intent aIntent = new Intent(this, AlarmReceiver.class);
        Bundle bundleService = new Bundle();
        bundleService.putSerializable("letter", letter);

        Log.d("yzh", "letter_service =  " + bundleService.getSerializable("letter"));
        aIntent.putExtra("bundle_service", bundleService);
        // Intents that differ only in extras match the same PendingIntent, and with flags 0 an
        // existing one keeps its original extras; setting an alarm with a matching PendingIntent
        // replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, aIntent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timing, pendingIntent);

        // Once the alarm is registered with AlarmManager, the service has nothing left to do.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}
