/*
 * Builds the antitheft settings screen in code: four switches persist under SP antitheft keys, a
 * password field saves through SP, and a button asks the system to enable ZDeviceAdminReceiver as
 * device admin. The static methods work without a screen: getLastKnownGPSLocation posts the last
 * GPS fix to the server, and playNotification, stopNotification and isAlarmPlaying share one
 * looping alarm player.
 */
package com.zalvenia.security.components.antitheft;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalvenia.security.R;
import com.zalvenia.security.components.BaseFragment;
import com.zalvenia.security.components.antitheft.dadmin.ZDeviceAdminReceiver;
import com.zalvenia.security.firebase.FIDService;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The antitheft screen: the owner switches antitheft and its lock, wipe and photo commands, sets
 * the password that lock uses and asks for device admin. Its statics serve the pushed commands.
 */
public class AntitheftFrag extends BaseFragment {
    /**
     * Shared by the static alarm methods; null whenever no alarm has started or the last one was
     * released.
     */
    private static MediaPlayer alarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = newScreenColumn();
        // The last argument is the SP key; AntiTheftLine reads AT_ENABLED for the main screen's
        // state line.
        addSwitch(root, R.id.at_enabled, R.string.at_enabled, "AT_ENABLED");
        addSwitch(root, R.id.at_lock, R.string.at_lock, "AT_LOCK");
        addSwitch(root, R.id.at_wipe, R.string.at_wipe, "AT_WIPE");
        addSwitch(root, R.id.at_photo, R.string.at_photo, "AT_PHOTO");

        EditText password = new EditText(getContext());
        password.setId(R.id.at_password);
        password.setHint(R.string.at_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText(SP.getAntitheftPassword());
        root.addView(password);
        // Only this button saves; edits to the field alone are not stored.
        addButton(root, R.id.at_password_save, R.string.at_password_save)
                .setOnClickListener(v -> SP.setAntitheftPassword(password.getText().toString()));
        // Opens the system's device-admin prompt; the outcome arrives through
        // ZDeviceAdminReceiver, which updates SP.
        addButton(root, R.id.at_device_admin, R.string.at_device_admin).setOnClickListener(v ->
                startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(getContext(), ZDeviceAdminReceiver.class))
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.at_device_admin_explanation))));
        return root;
    }

    private void addSwitch(LinearLayout root, int id, int label, String category) {
        Switch toggle = new Switch(getContext());
        toggle.setId(id);
        toggle.setText(label);
        // Set before the listener is attached, so showing the stored value is not written back.
        toggle.setChecked(SP.getATCategory(category));
        toggle.setOnCheckedChangeListener((view, on) -> {
            // Every change is stored at once; permissions are requested only when AT_ENABLED is
            // switched on, and switching off just stores false.
            SP.setATCategory(category, on);
            // search needs the location and photo the camera.
            if (on && category.equals("AT_ENABLED") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 1);
        });
        root.addView(toggle);
    }

    private Button addButton(LinearLayout root, int id, int label) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(label);
        root.addView(button);
        return button;
    }

    /** Posts the last GPS fix to the server; without a fix nothing is sent. */
    public static void getLastKnownGPSLocation(Context ctx) {
        // Called without any screen, so it initialises MOD and SP from the given context itself.
        MOD.init(ctx);
        Location fix = null;
        try {
            // Reads only the GPS provider's cached fix and requests no new one, so a device
            // without an earlier GPS fix sends nothing.
            fix = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            MOD.w("no location permission");
        }
        if (fix == null) {
            MOD.w("no GPS fix");
            return;
        }

        // The body carries the device's ANDROID_ID as device_key plus latitude and longitude as
        // decimal strings, e.g. 50.45 and 30.52.
        HashMap<String, String> fields = new HashMap<>();
        fields.put("device_key", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        fields.put("latitude", Double.toString(fix.getLatitude()));
        fields.put("longitude", Double.toString(fix.getLongitude()));
        // MOD.getNewHttpClient lets the vendor.api system property redirect this request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://my.vendor.example")
                .client(MOD.getNewHttpClient())
                .build();
        // enqueue sends asynchronously; both outcomes are only logged, with no retry.
        retrofit.create(FIDService.TokenService.class).messageReceive(fields).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                MOD.w("location sent");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                MOD.w("location fail: %s", t);
            }
        });
    }

    /** Plays the alarm sound in a loop until stopNotification. */
    public static void playNotification(Context ctx) {
        // Releases any earlier player first, so repeated calls never leave two alarms looping.
        stopNotification(ctx);
        alarm = new MediaPlayer();
        try {
            // The device's default alarm sound with alarm usage, so it plays on the alarm stream.
            alarm.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            alarm.setLooping(true);
            // A failure in any step is logged; the player then stays assigned but silent, so
            // isAlarmPlaying reports false.
            alarm.prepare();
            alarm.start();
        } catch (IOException | RuntimeException e) {
            MOD.w("alarm: %s", e);
        }
    }

    public static void stopNotification(Context ctx) {
        if (alarm != null) {
            // Clearing the field after release lets isAlarmPlaying report false and the next
            // playNotification start fresh.
            alarm.release();
            alarm = null;
        }
    }

    public static boolean isAlarmPlaying() {
        return alarm != null && alarm.isPlaying();
    }

    @Override
    protected String getFragmentName() {
        return "screen antitheft";
    }

    @Override
    public int getTitle() {
        return R.string.line_antitheft;
    }
}
