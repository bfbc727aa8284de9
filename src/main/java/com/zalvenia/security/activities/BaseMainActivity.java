/*
 * Builds the main screen: initialises the shared helpers, wires the menu button to toggle the
 * dropdown, places MainFragment on a fresh start and keeps the top-bar title in step with
 * whichever BaseFragment is in the container. showFragment stacks feature screens over it, and
 * every back-stack change, forward or back, re-runs updateTitle.
 */
package com.zalvenia.security.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.zalvenia.security.R;
import com.zalvenia.security.activities.menu.MainDropdown;
import com.zalvenia.security.components.BaseFragment;
import com.zalvenia.security.components.main.MainFragment;
import com.zalvenia.security.helpers.MOD;

/**
 * The screen around the fragments: a top bar with the current fragment's title and a menu button
 * that shows and hides the dropdown, and the fragment container, which holds MainFragment at start.
 */
public class BaseMainActivity extends BaseActivity {
    protected MainDropdown dropdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MOD.init also initialises SP, so it must come before anything here that reads
        // preferences.
        MOD.init(this);
        setContentView(R.layout.main_activity);

        dropdown = findViewById(R.id.main_dropdown);
        findViewById(R.id.menu_button).setOnClickListener(v -> {
            if (dropdown.isVisible()) dropdown.hide();
            else dropdown.show();
        });
        findViewById(R.id.main_dd_about).setOnClickListener(v -> dropdown.toggleAboutPanel());

        getFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        // On recreation the fragment manager restores the previous fragment itself, so adding
        // MainFragment again would replace the restored screen.
        if (savedInstanceState == null) {
            // commitNow makes the fragment present before updateTitle below looks it up.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new MainFragment()).commitNow();
        }
        updateTitle();
    }

    /** Shows a feature's screen over the main one; back returns to it. */
    public void showFragment(BaseFragment fragment) {
        dropdown.hide();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        // Runs the commit at once, so the new fragment is in the container when this returns.
        getFragmentManager().executePendingTransactions();
    }

    private void updateTitle() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof BaseFragment)
            ((TextView) findViewById(R.id.title)).setText(((BaseFragment) current).getTitle());
    }
}
