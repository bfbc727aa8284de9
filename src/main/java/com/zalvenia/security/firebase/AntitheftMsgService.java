package com.zalvenia.security.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvenia.security.R;
import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.components.antitheft.AntitheftFrag;
import com.zalvenia.security.components.antitheft.dadmin.ZDeviceAdminReceiver;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Runs antitheft commands pushed over FCM. The data payload's "action" key names the command, and
 * "message" carries an optional argument.
 */
public class AntitheftMsgService extends FirebaseMessagingService {

    private static final String TAG = "ZFirebase";

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        MOD.init(this);
        String action = null;
        String actionData = null;
        if (remoteMessage.getData().size() > 0) {
            action = remoteMessage.getData().get("action");
            MOD.w("FCM ACTION: %s", action);
            actionData = remoteMessage.getData().get("message");
        }

        // A data payload without "action" does nothing. The acknowledgement is enqueued before the
        // command runs, so it goes out even when a settings check later refuses the command.
        if (action != null) {
            sendAcknowledgeMessage(remoteMessage.getMessageId());
            executeFCMAction(action, actionData);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            MOD.w("FCM MESSAGE: %s", message);
        }

    }

    /**
     * Posts the message ID as a form field asynchronously. The result is only logged and never
     * retried.
     */
    private void sendAcknowledgeMessage(String messageId) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://my.vendor.example")
                .client(MOD.getNewHttpClient())
                .build();

        FIDService.TokenService tokenService = retrofit.create(FIDService.TokenService.class);

        HashMap<String, String> values = new HashMap<>();
        values.put("messageId", messageId);
        Call<ResponseBody> call = tokenService.messageReceive(values);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                MOD.w("ack sent: %s", messageId);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                MOD.w("ack onFailure: %s | %s", messageId, t);
            }
        });
    }

    /**
     * Unknown action names match no case and are ignored. lock, razlock and swipe require device
     * admin, the antitheft master flag and their own feature flag; photo needs no device admin.
     */
    private void executeFCMAction(String action, String actionData) {
        switch (action) {
            case "lock": {
                if (SP.isDeviceAdmin() && SP.getATCategory("AT_ENABLED") && SP.getATCategory("AT_LOCK")) {
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    String psw = SP.getAntitheftPassword();
                    // A SecurityException here, which the log reads as an existing screen lock,
                    // does not stop lockNow from running.
                    try {
                        boolean res = dpm.resetPassword(psw, 0);
                        MOD.w("lock %b", res);
                    } catch (SecurityException e) {
                        MOD.w("Adnroid 7+ lock iscreen already set");
                    }
                    dpm.lockNow();

                    // The notification is posted only after locking, and only for a non-empty
                    // message.
                    if (actionData != null && !actionData.equals("")) {
                        sendNotification(actionData);
                    }
                }
                break;
            }

            case "razlock": {
                if (SP.isDeviceAdmin() && SP.getATCategory("AT_ENABLED") && SP.getATCategory("AT_LOCK")) {
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // Quality and minimum length are relaxed first, so the policy accepts an empty
                    // password.
                    ComponentName cn = new ComponentName(this, ZDeviceAdminReceiver.class);
                    dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    dpm.setPasswordMinimumLength(cn, 0);
                    boolean res1 = false;
                    boolean res2 = false;
                    // Each attempt is independent; an exception leaves its result false and the
                    // next attempt still runs.
                    try{res1 = dpm.resetPassword(null, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);}catch (NullPointerException e){e.printStackTrace();}catch (SecurityException e){e.printStackTrace();}
                    try{res2 = dpm.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);}catch (NullPointerException e){e.printStackTrace();}catch (SecurityException e){e.printStackTrace();}
                    MOD.w("unlock %b %b", res1, res2);
                }
                break;
            }

            case "search": {
                AntitheftFrag.getLastKnownGPSLocation(getApplicationContext());
                break;
            }
            case "alarm": {
                AntitheftFrag.playNotification(getApplicationContext());
                break;
            }
            case "stopalarm": {
                AntitheftFrag.stopNotification(getApplicationContext());
                break;
            }
            case "changepass": {
                // A null argument keeps the stored password; any other string, including an empty
                // one, replaces it.
                if (actionData != null) {
                    SP.setAntitheftPassword(actionData);
                }
                break;
            }
            case "swipe": {
                if (SP.isDeviceAdmin() && SP.getATCategory("AT_ENABLED") && SP.getATCategory("AT_WIPE")) {
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // wipeData(0) factory-resets the device with no extra flags; code after it may
                    // never run.
                    dpm.wipeData(0);
                }
                break;
            }
            case "photo": {
                if (SP.getATCategory("AT_ENABLED") && SP.getATCategory("AT_PHOTO")) {
                    // The capture is done by MainActivity on the "photo" action. NEW_TASK is
                    // required to start an activity from a service context.
                    Intent it = new Intent(getApplicationContext(), MainActivity.class);
                    it.setAction("photo");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } else {
                    MOD.w("silent photo disabled");
                }
                break;
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap be used once. The fixed notification ID 0 makes each new
        // message replace the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle("my.vendor.example");
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
