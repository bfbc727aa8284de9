package com.zalvenia.security.firebase;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.ZalveniaAccount;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Keeps the server's copy of this device's FCM token current.
 */
public class FIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MOD.w("Refreshed token: %s", refreshedToken);

        // send device token to server
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        MOD.w("----- Ftoken:%s", token);
        MOD.init(getApplicationContext());
        // The token is stored locally before the session check, so it is kept even when there is
        // no session to send it with.
        SP.setFCMToken(token);

        ZalveniaAccount za = SP.getZalveniaAccount(getApplicationContext());
        if (za != null && za.sessionKey != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://my.vendor.example")
                    .client(MOD.getNewHttpClient())
                    .build();

            // The body looks like {"session_key": key, "device": {"device_key": ANDROID_ID,
            // "device_token": token}}. A JSONException is only printed, and whatever was built is
            // still sent.
            JSONObject body = new JSONObject();
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                body.put("session_key", za.sessionKey)
                        .put("device", new JSONObject().put("device_key", deviceId).put("device_token", token));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TokenService tokenService = retrofit.create(FIDService.TokenService.class);
            Call<ResponseBody> call = tokenService.update(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
            // Fire-and-forget: on failure the token is not sent again until the next refresh.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    MOD.w("FCM token sent");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    MOD.w("FCM token fail");
                }
            });
        } else {
            MOD.w("no sessionKey for Token Update");
        }

    }

    /**
     * update sends a raw JSON body; messageReceive sends form-encoded fields.
     */
    public interface TokenService {
        @POST("/api/device-token")
        Call<ResponseBody> update(@Body RequestBody body);

        @FormUrlEncoded
        @POST("/api/message_receive")
        Call<ResponseBody> messageReceive(@FieldMap Map<String, String> fields);
    }

}
