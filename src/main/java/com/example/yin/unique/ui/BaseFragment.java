/*
 * Base class for the app's fragments. It adds a spinner overlaid on the host activity's content
 * frame and debug/error logging tagged with the runtime subclass name.
 */
package com.example.yin.unique.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class BaseFragment extends Fragment {

    /**
     * Holds only the most recently shown spinner.
     */
    private ProgressBar progressBar;

    /**
     * Each call adds a new centered ProgressBar to the activity's android.R.id.content frame and
     * replaces the field, so cancelProgressBar affects only the latest one.
     */
    protected void showProgressBar(Activity activity) {
        progressBar = new ProgressBar(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setLayoutParams(params);

        FrameLayout root = activity.findViewById(android.R.id.content);

        root.addView(progressBar);
    }

    /**
     * Must follow showProgressBar, since the field is null until then. It hides the spinner but
     * leaves the view in the layout.
     */
    protected void cancelProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Uses getClass, so messages carry the concrete subclass's simple name rather than
     * BaseFragment.
     */
    public void logD(Object msg){
        Log.d("yzh", getClass().getSimpleName() + " : " + msg);
    }

    public void logE(Object msg){
        Log.e("yzh", getClass().getSimpleName() + " : " + msg);
    }

}
