/*
 * Main-screen row for antitheft; each resume shows on or off from the stored AT_ENABLED switch.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.SP;

public class AntiTheftLine extends BaseLine {
    public AntiTheftLine(Context context) {
        super(context, R.string.line_antitheft);
    }

    @Override
    public void onResume() {
        setState(SP.getATCategory("AT_ENABLED"));
    }
}
