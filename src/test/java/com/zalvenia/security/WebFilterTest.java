/*
 * Checks the accessibility-based web filter and the main-screen rows that turn filtering on.
 * storeSites writes two hosts into the sites table before each test, one in PL_NONE and one in
 * PL_GAMBLING. browse builds a fresh ZasNewWebFilter and hands it a content-changed event whose
 * source is an EditText holding the typed address. It returns the activity the service started, or
 * null when the page is let through. A blocked page shows in the module, url and cat query
 * parameters of that intent's data.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.components.webfilter.services.ZasNewWebFilter;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.sitesdb.SiteDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebFilterTest {
    private Application app;

    @Before
    public void storeSites() {
        app = RuntimeEnvironment.getApplication();
        MOD.init(app);
        // try-with-resources closes both the database and the helper once the rows are in, before
        // any service opens them.
        try (SiteDb sites = new SiteDb(app); SQLiteDatabase db = sites.getWritableDatabase()) {
            db.execSQL("INSERT INTO sites (url, cat) VALUES (?, ?)", new Object[]{"bad.example", ZasNewWebFilter.PL_NONE});
            db.execSQL("INSERT INTO sites (url, cat) VALUES (?, ?)", new Object[]{"cards.example", ZasNewWebFilter.PL_GAMBLING});
        }
    }

    /** Hands the service an event whose address bar holds the text; returns the page it opens. */
    private Intent browse(String browser, String address) {
        // A new, connected service per call, so no state carries from one browse to the next.
        ZasNewWebFilter service = Robolectric.buildService(ZasNewWebFilter.class).create().get();
        service.onServiceConnected();
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setClassName("android.widget.EditText");
        bar.setText(address);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(browser);
        shadowOf(event).setSourceNode(bar);
        service.onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void blocksStoredHostsUnderEnabledFilters() {
        // With the web filter off, even a stored host passes.
        assertNull(browse("com.android.chrome", "www.bad.example/page"));

        SP.setWebfilterEnabled(true);
        Intent page = browse("com.android.chrome", "https://www.bad.example/page");
        assertEquals("webfilter", page.getData().getQueryParameter("module"));
        assertEquals("bad.example", page.getData().getQueryParameter("url"));
        // An unlisted package is ignored even when the host is blocked.
        assertNull(browse("org.example.unlisted", "bad.example"));
        // A gambling-category host is not blocked by the web filter alone, only once parental lock
        // is on.
        assertNull(browse("com.android.chrome", "cards.example"));

        SP.setParentalLockEnabled(true);
        page = browse("com.android.chrome", "cards.example/play");
        assertEquals("pl", page.getData().getQueryParameter("module"));
        assertEquals("gambling", page.getData().getQueryParameter("cat"));

        // Setting the PL_gambling key in the same preferences to false lets the gambling host
        // through again.
        app.getSharedPreferences("security", Context.MODE_PRIVATE).edit().putBoolean("PL_gambling", false).apply();
        assertNull(browse("com.android.chrome", "cards.example/play"));
    }

    @Test
    public void rowTapSwitchesOnlyWhileServiceIsEnabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_menu_button_firewall).performClick();
        // While the service is not enabled in system settings, a tap opens accessibility settings
        // and leaves the switch off.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(SP.getWebFilterEnabled());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Once the service is listed as enabled, a row tap flips its setting directly and starts
        // no activity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.zalvenia.security/com.zalvenia.security.components.webfilter.services.ZasNewWebFilter");
        activity.findViewById(R.id.main_menu_button_parentallock).performClick();
        assertTrue(SP.getParentalLockEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
