/*
 * Main-screen row for the blacklist feature, with no state line.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;

public class BlackListLine extends BaseLine {
    public BlackListLine(Context context) {
        super(context, R.string.line_blacklist);
    }
}
