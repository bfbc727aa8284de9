/*
 * Main-screen row for parental lock; each resume shows on or off from the stored PL_ENABLED flag,
 * off by default.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.SP;

public class ParentalLockLine extends BaseLine {
    public ParentalLockLine(Context context) {
        super(context, R.string.line_parentallock);
    }

    @Override
    public void onResume() {
        setState(SP.getParentalLockEnabled());
    }
}
