/*
 * Stand-in for the Bmob cloud SDK's entry point: keeps the application context for the other stand-in classes.
 */
package cn.bmob.v3;

import android.content.Context;

public class Bmob {

    private static Context appContext;

    public static void initialize(Context context, String applicationId) {
        appContext = context.getApplicationContext();
    }

    static Context app(Context context) {
        return context != null ? context.getApplicationContext() : appContext;
    }
}
