/*
 * Builds a main-screen row in code: a launcher icon, the feature title and a state line hidden
 * until a subclass calls setState, usually from its onResume override. Subclasses pass only the
 * title resource and, where they have a state, override onResume.
 */
package com.zalvenia.security.components.main.lines;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenia.security.R;

/**
 * A row of the main screen: an icon, the feature's title and a state line that onResume fills
 * where the feature has a state.
 */
public class BaseLine extends LinearLayout {
    /**
     * Starts as GONE, so rows that never call setState take no space for it.
     */
    protected final TextView state;

    protected BaseLine(Context context, int title) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp in pixels; the icon is five of these, 40 dp square, e.g. 80 px at density 2.0.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_launcher);
        addView(icon, new LayoutParams(pad * 5, pad * 5));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        texts.addView(titleView);
        state = new TextView(context);
        state.setVisibility(GONE);
        texts.addView(state);
        addView(texts);
    }

    /** Refreshes the state line; rows without a state show none. */
    public void onResume() {
    }

    protected void setState(CharSequence text) {
        state.setText(text);
        state.setVisibility(View.VISIBLE);
    }

    protected void setState(boolean on) {
        setState(getContext().getString(on ? R.string.state_on : R.string.state_off));
    }
}
