/*
 * Main-screen row for the antivirus feature; its state line shows the stored database version, "0"
 * until one is stored, through the about_program_version string.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.SP;

public class AVLine extends BaseLine {
    public AVLine(Context context) {
        super(context, R.string.line_av);
    }

    @Override
    public void onResume() {
        setState(String.format(getResources().getString(R.string.about_program_version), SP.getCurrentDatabaseVersion()));
    }
}
