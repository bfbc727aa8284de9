/*
 * Main-screen row for the speed-up feature, with no state line.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;

public class SpeedupLine extends BaseLine {
    public SpeedupLine(Context context) {
        super(context, R.string.line_speedup);
    }
}
