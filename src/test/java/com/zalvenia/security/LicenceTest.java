/*
 * Covers how licence-check answers become stored licences and how HTTP failures surface. One test
 * runs MainActivity against a VendorApi server and watches a stored active licence get replaced
 * after the check. Another parses LicenceResponse strings straight into ZLicence objects. The last
 * feeds an HttpException to a GSubscriber, showing that both error callbacks fire and the
 * activity's progress indicator is hidden.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.api.resp.GSubscriber;
import com.zalvenia.security.components.licence.LicenceResponse;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.ZLicence;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import retrofit2.Response;
import retrofit2.adapter.rxjava2.HttpException;
import vendor.VendorApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceTest {

    @Test
    public void refusedCheckReplacesStoredLicenceAndDropdownShowsIt() throws Exception {
        VendorApi api = new VendorApi(0).product("com.zalvenia.security", "1.1.15.1", "", "", "");
        System.setProperty("vendor.api", api.url());
        // The finally block clears the property and stops the server even when an assertion fails,
        // so a later test never sees this server's address.
        try {
            MOD.init(RuntimeEnvironment.getApplication());
            // The seeded licence stays active for one more day (86,400,000 ms), so only the
            // server's answer can make it inactive.
            ZLicence active = new ZLicence();
            active.status = true;
            active.dateEnd = new Date(System.currentTimeMillis() + 86_400_000L);
            SP.setLicence(active);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waiting for both the request and the hidden progress shows that the reply was
            // handled, not merely sent.
            Idle.until(() -> api.requests.contains("/api/check-license") && !activity.isProgressShown());
            ZLicence stored = SP.getLicence(activity);
            assertFalse(stored.isActive());
            assertEquals("Test licence", ((TextView) activity.findViewById(R.id.licence_status)).getText().toString());
        } finally {
            System.clearProperty("vendor.api");
            api.stop();
        }
    }

    @Test
    public void answersBecomeLicences() {
        LicenceResponse refused = new LicenceResponse("{\"error\":1,\"errorMessage\":\"License has expired\"}");
        // updateTexts swaps the server's error text for the app's own wording, as the next
        // assertion checks.
        refused.updateTexts(RuntimeEnvironment.getApplication());
        assertFalse(refused.isOK());
        assertEquals("Your licence has expired", refused.getMessage());

        // An expiry far in the future keeps the licence active, and test_license true marks it as
        // a test licence.
        LicenceResponse granted = new LicenceResponse("{\"success\":1,\"successMessage\":\"ok\",\"expires\":\"2999-01-01T00:00:00\","
                + "\"time\":\"2026-01-01T00:00:00\",\"activate\":\"2026-01-01T00:00:00\",\"test_license\":true}");
        ZLicence licence = new ZLicence(granted);
        assertTrue(licence.isActive());
        assertTrue(licence.isTestLicense());

        // An expiry earlier than the reported time and activation gives a licence that is both
        // inactive and expired.
        ZLicence ended = new ZLicence(new LicenceResponse("{\"success\":1,\"successMessage\":\"ok\",\"expires\":\"2020-01-01T00:00:00\","
                + "\"time\":\"2026-01-01T00:00:00\",\"activate\":\"2019-01-01T00:00:00\"}"));
        assertFalse(ended.isActive());
        assertTrue(ended.isExpired());

        // A non-JSON body yields no message and a licence that is neither active nor expired, so a
        // garbled answer is never read as an expiry.
        LicenceResponse garbled = new LicenceResponse("<html>busy</html>");
        assertNull(garbled.getMessage());
        ZLicence none = new ZLicence(garbled);
        assertFalse(none.isActive());
        assertFalse(none.isExpired());
    }

    @Test
    public void httpErrorReachesOnHttpErrorAndHidesProgress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> seen = new ArrayList<>();
        // Only the two HTTP callbacks are overridden: one records the status code, the other the
        // length of the parsed error array.
        GSubscriber<LicenceResponse> subscriber = new GSubscriber<LicenceResponse>(activity) {
            @Override
            public void onHttpError(HttpException error) {
                seen.add(error.code());
            }

            @Override
            public void onHttpErrorResult(JSONArray error) {
                seen.add(error.length());
            }
        };
        // Shown first so the test can prove that the subscriber's error path hides it.
        activity.showProgress();
        // The body's result field is a string that itself holds a one-element JSON array, so
        // onHttpErrorResult should receive length 1 after onHttpError receives 500.
        Observable.<LicenceResponse>error(new HttpException(Response.error(500,
                ResponseBody.create(null, "{\"result\":\"[\\\"busy\\\"]\"}")))).subscribe(subscriber);
        // The list also fixes the order: the status-code callback runs before the parsed-result
        // callback.
        assertEquals(List.of(500, 1), seen);
        assertFalse(activity.isProgressShown());
    }
}
