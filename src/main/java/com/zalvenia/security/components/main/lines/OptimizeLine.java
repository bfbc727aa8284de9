/*
 * Main-screen row for the optimize feature, with no state line.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;

public class OptimizeLine extends BaseLine {
    public OptimizeLine(Context context) {
        super(context, R.string.line_optimize);
    }
}
