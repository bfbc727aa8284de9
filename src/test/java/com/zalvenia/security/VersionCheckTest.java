/*
 * Checks the update dialog that follows MainActivity's product-version query. Each test sets the
 * version the VendorApi server advertises before startAndWaitForDialog builds the activity and
 * waits for Robolectric's latest dialog. A newer version gives a three-button dialog with the
 * server's text. The installed version gives a single OK button with a fixed text.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zalvenia.security.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersionCheckTest {
    private VendorApi api;

    @Before
    public void startApi() throws Exception {
        api = new VendorApi(0);
        System.setProperty("vendor.api", api.url());
    }

    @After
    public void stopApi() {
        System.clearProperty("vendor.api");
        api.stop();
    }

    private Dialog startAndWaitForDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to ten seconds through Idle, then returns the most recent dialog, which is the
        // version dialog as long as nothing else opened one.
        Idle.until(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersUpdateOncePerDay() {
        api.product("com.zalvenia.security", "1.1.16.0", "https://vendor.example", "https://vendor.example/d", "Version 1.1.16.0 is out");
        Dialog dialog = startAndWaitForDialog();
        assertEquals("Version 1.1.16.0 is out", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.website).getVisibility());
        assertEquals("Download", ((TextView) dialog.findViewById(R.id.download)).getText().toString());

        // A second launch right away must not query again, since the check runs at most once a
        // day, so the log holds a single product_version call.
        Robolectric.buildActivity(MainActivity.class).setup();
        Idle.until(() -> true);
        assertEquals(1, api.requests.stream().filter("/api/product_version"::equals).count());
    }

    @Test
    public void sameVersionShowsOneOkButton() {
        api.product("com.zalvenia.security", "1.1.15.1", "https://vendor.example", "https://vendor.example/d", "Version 1.1.15.1");
        Dialog dialog = startAndWaitForDialog();
        assertEquals("You have the latest version.", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // When the version matches, cancel and website are GONE and the download button becomes a
        // plain OK.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.website).getVisibility());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.download)).getText().toString());
    }
}
