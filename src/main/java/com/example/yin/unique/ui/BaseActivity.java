/*
 * Shared by the app's screens. It launches another screen and can close the current one, shows a
 * two-button AlertDialog that forwards clicks to a DialogListener, and writes debug or error log
 * lines tagged with the running screen's class name. It keeps no state of its own.
 */
package com.example.yin.unique.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.example.yin.unique.util.DialogListener;

/**
 * Common base of the app's screens: starting another screen and a two-button dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Starts target with bundle as its "bundle" extra, the key MainActivity reads, and finishes this
     * screen when finishThis is set.
     */
    public void startActivity(Class<? extends Activity> target, Bundle bundle, boolean finishThis) {
        Intent intent = new Intent(this, target);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        startActivity(intent);
        // Finishing after the new screen has been started removes this one from the back stack, so
        // Back from target does not come back here.
        if (finishThis) {
            finish();
        }
    }

    /**
     * The listener is only used when a button is tapped, so a null listener fails at that tap
     * rather than here. The dialog is shown at once and nothing is returned.
     */
    public void createDialog(Context context, String title, String message, String positive, String negative,
                             final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositive();
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegative();
            }
        });
        builder.show();
    }

    public void logD(Object msg) {
        // getClass() is the runtime subclass, so a line logged from LoginActivity reads
        // "LoginActivity : ...".
        Log.d("yzh", getClass().getSimpleName() + " : " + msg);
    }

    public void logE(Object msg) {
        Log.e("yzh", getClass().getSimpleName() + " : " + msg);
    }
}
