package com.zalvenia.security.components;

import android.app.Fragment;

import com.zalvenia.security.activities.BaseActivity;
import com.zalvenia.security.helpers.MOD;

/**
 * Base of the screens shown in the main activity's container.
 */
public abstract class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected abstract String getFragmentName();

    /** The string resource shown in the top bar. */
    public abstract int getTitle();

    @Override
    public void onResume() {
        super.onResume();
        MOD.w("%s resumed", getFragmentName());
    }
}
