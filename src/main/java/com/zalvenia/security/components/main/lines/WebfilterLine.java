/*
 * Main-screen row for the web filter; each resume shows on or off from the stored flag, off by
 * default.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.SP;

public class WebfilterLine extends BaseLine {
    public WebfilterLine(Context context) {
        super(context, R.string.line_webfilter);
    }

    @Override
    public void onResume() {
        setState(SP.getWebFilterEnabled());
    }
}
