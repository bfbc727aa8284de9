/*
 * Common base for the container's screens: gives access to the hosting BaseActivity, builds a
 * padded vertical root for layouts made in code, and logs each resume under the subclass's
 * getFragmentName.
 */
package com.zalvenia.security.components;

import android.app.Fragment;
import android.widget.LinearLayout;

import com.zalvenia.security.activities.BaseActivity;
import com.zalvenia.security.helpers.MOD;

/**
 * Base of the screens shown in the main activity's container.
 */
public abstract class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        // Throws ClassCastException if hosted outside a BaseActivity, and returns null while
        // detached.
        return (BaseActivity) getActivity();
    }

    protected abstract String getFragmentName();

    /** The string resource shown in the top bar. */
    public abstract int getTitle();

    /** The padded vertical root of a screen built in code. */
    protected LinearLayout newScreenColumn() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        MOD.w("%s resumed", getFragmentName());
    }
}
