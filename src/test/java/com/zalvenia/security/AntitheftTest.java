/*
 * Drives the anti-theft remote commands end to end. push hands each message to a freshly created
 * AntitheftMsgService, and each test then checks the resulting device-policy, notification, media,
 * location or camera effect through Robolectric shadows. setUp starts a VendorApi server, points
 * vendor.api at it and calls MOD.init before any test touches SP; tearDown clears the property and
 * stops the server. Tests flip category switches through SP to show that a command acts only when
 * its switch, and for lock and wipe the device-admin state, allow it. The server's messages list
 * holds what the app sends back.
 */
package com.zalvenia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.components.antitheft.AntitheftFrag;
import com.zalvenia.security.components.antitheft.dadmin.ZDeviceAdminReceiver;
import com.zalvenia.security.firebase.AntitheftMsgService;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vendor.VendorApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AntitheftTest {
    private VendorApi api;
    private Application app;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        // The empty site, download and text values are enough here because these tests never read
        // the version reply.
        api = new VendorApi(0).product("com.zalvenia.security", "1.1.15.1", "", "", "");
        System.setProperty("vendor.api", api.url());
        app = RuntimeEnvironment.getApplication();
        MOD.init(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty("vendor.api");
        api.stop();
    }

    /**
     * A null message leaves the key out of the data map instead of storing null. Each push goes to
     * a new service instance.
     */
    private void push(String id, String action, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("action", action);
        if (message != null) data.put("message", message);
        Robolectric.buildService(AntitheftMsgService.class).create().get().onMessageReceived(new RemoteMessage(id, data, null));
    }

    /**
     * Order mirrors the system: the shadow policy manager first records the receiver as active,
     * then onEnabled is delivered, and only then are the categories switched on.
     */
    private void becomeAdminWith(String... categories) {
        ComponentName admin = new ComponentName(app, ZDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        new ZDeviceAdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        for (String category : categories) SP.setATCategory(category, true);
    }

    @Test
    public void lockNeedsItsSwitchAndIsAlwaysAcknowledged() {
        // With only AT_ENABLED on, a lock command must neither set a device password nor post a
        // notification.
        becomeAdminWith("AT_ENABLED");
        SP.setAntitheftPassword("2468");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("m-1", "lock", "Call me");
        assertEquals(null, shadowOf(dpm).getLastSetPassword());
        assertEquals(0, shadowOf(nm).size());

        SP.setATCategory("AT_LOCK", true);
        push("m-2", "lock", "Call me");
        assertEquals("2468", shadowOf(dpm).getLastSetPassword());
        // The text of the second push becomes the content of the posted notification.
        assertEquals("Call me", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        // Both pushes are acknowledged, including the ignored one, and in arrival order, so the
        // first recorded reply carries m-1.
        Idle.until(() -> api.messages.size() == 2);
        assertEquals("m-1", api.messages.get(0).get("messageId"));
    }

    @Test
    public void passwordAlarmAndWipeCommands() {
        // changepass runs before becomeAdminWith, so it needs neither admin rights nor a category
        // switch.
        push("m-1", "changepass", "1357");
        assertEquals("1357", SP.getAntitheftPassword());

        // Registers a 60-second, zero-delay media entry for the default alarm URI. The shadow
        // media player cannot prepare a source that has no registered info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        push("m-2", "alarm", null);
        assertTrue(AntitheftFrag.isAlarmPlaying());
        push("m-3", "stopalarm", null);
        assertFalse(AntitheftFrag.isAlarmPlaying());

        becomeAdminWith("AT_ENABLED");
        // The wipe action is spelled swipe. With only AT_ENABLED on it is ignored, and it wipes
        // once AT_WIPE is added.
        push("m-4", "swipe", null);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        SP.setATCategory("AT_WIPE", true);
        push("m-5", "swipe", null);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void searchSendsTheLastFix() {
        // Fixes ANDROID_ID so the reply can be checked through its device_key field.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        push("m-1", "search", null);
        // Two messages come back, the acknowledgement and the location, in no fixed order, so the
        // one holding latitude is picked.
        Idle.until(() -> api.messages.size() == 2);
        Map<String, String> sent = api.messages.get(0).containsKey("latitude") ? api.messages.get(0) : api.messages.get(1);
        assertEquals("50.45", sent.get("latitude"));
        assertEquals("30.52", sent.get("longitude"));
        assertEquals("device-1", sent.get("device_key"));
    }

    @Test
    public void photoCommandSavesAJpeg() {
        // Registers a front-facing camera at index 0; without it the shadow camera has no camera
        // to report.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        SP.setATCategory("AT_ENABLED", true);
        SP.setATCategory("AT_PHOTO", true);
        // No admin here: the photo command needs only AT_ENABLED and AT_PHOTO.
        push("m-1", "photo", null);
        // The service does not capture the photo itself. It starts an activity with action photo,
        // and building MainActivity with that intent produces the file.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("photo", started.getAction());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Counts only files named photo_*.jpg in the app files directory; exactly one must exist
        // after a single command.
        File[] photos = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("photo_") && name.endsWith(".jpg"));
        assertEquals(1, photos.length);
    }

    @Test
    public void antitheftScreenSwitchesReachSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clicks follow screen order: open the anti-theft screen, flip its switches, then save
        // the typed password.
        activity.findViewById(R.id.main_menu_button_antitheft).performClick();
        activity.findViewById(R.id.at_enabled).performClick();
        activity.findViewById(R.id.at_lock).performClick();
        ((android.widget.EditText) activity.findViewById(R.id.at_password)).setText("9999");
        activity.findViewById(R.id.at_password_save).performClick();
        assertTrue(SP.getATCategory("AT_ENABLED"));
        assertTrue(SP.getATCategory("AT_LOCK"));
        // AT_WIPE stays off because its switch was never clicked.
        assertFalse(SP.getATCategory("AT_WIPE"));
        assertEquals("9999", SP.getAntitheftPassword());
        activity.findViewById(R.id.at_device_admin).performClick();
        // Asking for device admin opens the system ADD_DEVICE_ADMIN screen; nothing is granted
        // directly.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
