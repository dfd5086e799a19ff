/*
 * Stand-in for the IM SDK's logger: debug (d) and error (c) lines through android.util.Log.
 */
package cn.bmob.newim.util;

import android.util.Log;

public final class IMLogger {

    private static final String TAG = "newim";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void c(String msg) {
        Log.e(TAG, msg);
    }
}
