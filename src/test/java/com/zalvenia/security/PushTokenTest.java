/*
 * Checks what FIDService.onTokenRefresh does with a new push token. Setup points vendor.api at a
 * fresh VendorApi server, opens the app's security preferences and fixes ANDROID_ID. With a
 * SESSION_KEY stored, the token is saved as FCM_TOKEN and sent to the server with the session
 * under the device id; without one it is only saved.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.zalvenia.security.firebase.FIDService;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vendor.VendorApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTokenTest {
    private VendorApi api;
    private SharedPreferences prefs;

    @Before
    public void startApi() throws Exception {
        api = new VendorApi(0);
        System.setProperty("vendor.api", api.url());
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("security", Context.MODE_PRIVATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopApi() {
        System.clearProperty("vendor.api");
        api.stop();
    }

    @Test
    public void refreshWithAccountKeepsAndSendsToken() {
        prefs.edit().putString("SESSION_KEY", "session-1").apply();
        Robolectric.buildService(FIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("FCM_TOKEN", null));
        // The upload finishes after onTokenRefresh returns, so the test waits until the server has
        // recorded this device.
        Idle.until(() -> api.tokens.containsKey("device-1"));
        assertEquals(token, api.tokens.get("device-1"));
        assertEquals("session-1", api.sessions.get("device-1"));
    }

    @Test
    public void refreshWithoutAccountOnlyKeepsToken() throws Exception {
        Robolectric.buildService(FIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("FCM_TOKEN", null));
        // Gives any stray upload time to reach the server; an empty requests list then shows that
        // no call was made without a session.
        Thread.sleep(300);
        Idle.until(() -> true);
        assertTrue(api.requests.isEmpty());
    }
}
