/*
 * Runs once per process before any screen. It stores the application context for static access,
 * initialises Bmob with Constant.APPLICATION_ID and then the IM, and installs a MessageHandler
 * that forwards to the MainFragment instance.
 */
package com.example.yin.unique.util;

import android.app.Application;
import android.content.Context;

import cn.bmob.newim.BmobIM;
import cn.bmob.v3.Bmob;

import com.example.yin.unique.ui.MainFragment;

public class MyApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Bmob.initialize(this, Constant.APPLICATION_ID);
        BmobIM.init(this);
        MessageHandler handler = new MessageHandler(this);
        // The listener is attached before the handler becomes the default, so it is in place
        // before any message can be handed over.
        handler.registerListener(MainFragment.getInstance());
        BmobIM.registerDefaultMessageHandler(handler);
    }
}
