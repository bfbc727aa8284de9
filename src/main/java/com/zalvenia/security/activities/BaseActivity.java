/*
 * Lazily adds one centered ProgressBar to the activity's content frame and then only toggles its
 * visibility, so screens and their fragments can show, hide and query a busy indicator without a
 * layout of their own.
 */
package com.zalvenia.security.activities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the app's screens: a progress indicator over the current screen while a request runs.
 */
public class BaseActivity extends Activity {
    /**
     * Null until the first showProgress; hideProgress and isProgressShown treat null as hidden.
     */
    private ProgressBar progress;

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressBar(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progress,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    public boolean isProgressShown() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }
}
