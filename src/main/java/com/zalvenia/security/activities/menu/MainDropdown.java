package com.zalvenia.security.activities.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.ZLicence;

/**
 * Dropdown view inflated from main_dropdown. It shows the about panel, app and database versions,
 * and licence status. Every constructor ends in setupViewXML.
 */
public class MainDropdown extends RelativeLayout {

    private LinearLayout aboutPanel;

    public MainDropdown(Context context) {
        super(context);
        setupViewXML();
    }

    public MainDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViewXML();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MainDropdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViewXML();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainDropdown(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViewXML();
    }

    private void setupViewXML() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the children are added to this layout and the findViewById
        // calls below search them.
        inflater.inflate(R.layout.main_dropdown, this, true);

        findViewById(R.id.item_license).setVisibility(VISIBLE);

        aboutPanel = findViewById(R.id.about_panel);

        findViewById(R.id.licence_agreement).setVisibility(VISIBLE);
        findViewById(R.id.licence_agreement).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy"));
                getContext().startActivity(browserIntent);
                hide();
            }
        });

        // Optional in the layout. When it is absent, no link text or click handling is set up.
        TextView zurl = findViewById(R.id.zalvenia_url);
        if (zurl != null) {
            zurl.setOnClickListener(v -> {
                // The click target follows MOD.LANGUAGE: "uk" gives vendor-ua.example, "ru", "be"
                // or "kk" give vendor-ua.example/ru, and anything else gives vendor.example. Later
                // checks override earlier ones.
                String siteAddress = "vendor.example";
                if (MOD.LANGUAGE.equals("uk")) {
                    siteAddress = "vendor-ua.example";
                }
                if (MOD.LANGUAGE.equals("ru") || MOD.LANGUAGE.equals("be") || MOD.LANGUAGE.equals("kk")) {
                    siteAddress = "vendor-ua.example/ru";
                }

                if ("com.zalvenia.security".indexOf("angel") > -1)
                    siteAddress = "vendor.example";

                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + siteAddress)));
            });

            // The displayed host matches the click target, except that ru, be and kk show it
            // without the /ru path.
            String shownHost = "vendor.example";
            if (MOD.LANGUAGE.equals("uk")) {
                shownHost = "vendor-ua.example";
            }
            if (MOD.LANGUAGE.equals("ru") || MOD.LANGUAGE.equals("be") || MOD.LANGUAGE.equals("kk")) {
                shownHost = "vendor-ua.example";
            }

            if ("com.zalvenia.security".indexOf("angel") > -1)
                shownHost = "vendor.example";

            // getColor returns an ARGB int. substring(2) drops the alpha byte for the HTML color,
            // e.g. 0xFF33AA55 gives "ff33aa55" and then "33aa55". This needs alpha of at least
            // 0x10 so the hex has 8 digits.
            String color = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.highlight)).substring(2);

            zurl.setText(Html.fromHtml(String.format("%s <font color='#%s'><u>%s</u></font>", getContext().getString(R.string.about_zalvenia_link), color, shownHost)));
        }
    }

    /**
     * Keeps the about icon in step with the panel's visibility.
     */
    public void toggleAboutPanel() {
        if (aboutPanel.getVisibility() == GONE) {
            aboutPanel.setVisibility(VISIBLE);
            ((ImageView)findViewById(R.id.main_dd_about)).setImageResource(R.drawable.main_dd_about_on);
        } else {
            aboutPanel.setVisibility(GONE);
            ((ImageView)findViewById(R.id.main_dd_about)).setImageResource(R.drawable.main_dd_about);
        }
    }

    /**
     * The versions and licence state are re-read on every show, so they reflect the current stored
     * values.
     */
    public void show() {
        setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.dd_program_version)).setText(String.format(getResources().getString(R.string.about_program_version), SP.getCurrentDatabaseVersion()));
        ((TextView) findViewById(R.id.dd_app_version)).setText(String.format(getResources().getString(R.string.about_app_version), "1.1.15.1"));
        updateLicenceView();
    }

    /**
     * Also collapses the about panel and resets its icon, so the next show starts collapsed.
     */
    public void hide() {
        setVisibility(GONE);
        aboutPanel.setVisibility(GONE);
        ((ImageView)findViewById(R.id.main_dd_about)).setImageResource(R.drawable.main_dd_about);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The status line and bar are always made visible. isActive is checked before isExpired. Any
     * other state shows the test text in yellow.
     */
    public void updateLicenceView() {
        TextView tv = findViewById(R.id.licence_status);
        FrameLayout pimp = findViewById(R.id.line_pimp);

        ZLicence zl = SP.getLicence(getContext());
        pimp.setVisibility(VISIBLE);
        tv.setVisibility(VISIBLE);

        if (zl.isActive()) {
            tv.setText(R.string.active_licence);
            pimp.setBackgroundResource(R.color.highlight);
            tv.setTextColor(getResources().getColor(R.color.highlight));
        } else if (zl.isExpired()) {
            tv.setText(R.string.expired_licence);
            pimp.setBackgroundResource(R.color.yellow);
            tv.setTextColor(getResources().getColor(R.color.yellow));
        } else {
            tv.setText(R.string.test_licence);
            pimp.setBackgroundResource(R.color.yellow);
            tv.setTextColor(getResources().getColor(R.color.yellow));
        }
    }
}
