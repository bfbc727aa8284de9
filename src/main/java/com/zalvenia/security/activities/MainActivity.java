package com.zalvenia.security.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalvenia.security.api.API;
import com.zalvenia.security.api.req.LicenceBody;
import com.zalvenia.security.api.resp.GSubscriber;
import com.zalvenia.security.R;
import com.zalvenia.security.av.PackageInstalledReceiver;
import com.zalvenia.security.components.BaseOptimizeFrag;
import com.zalvenia.security.components.antitheft.AntitheftFrag;
import com.zalvenia.security.components.licence.LicenceResponse;
import com.zalvenia.security.components.main.MainFragment;
import com.zalvenia.security.components.webfilter.services.ZasNewWebFilter;
import com.zalvenia.security.dialogs.VersionDialog;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.ZLicence;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Main screen. On Android 8+ it owns a runtime package-install receiver, registered in onCreate
 * and released in onDestroy.
 */
public class MainActivity extends BaseMainActivity {
    private PackageInstalledReceiver packageInstalledReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MOD.w( ">>>>>> on create");

        // Runs once per creation. onDestroy unregisters this same instance.
        registerPackageInstalledReceiver();

        checkVersion();
        checkLicence();
        takePhotoIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takePhotoIfAsked(intent);
    }

    /**
     * The antitheft "photo" command starts this activity with action photo: take one still from
     * the front camera and save it as a JPEG in the app's files.
     */
    private void takePhotoIfAsked(Intent intent) {
        if (!"photo".equals(intent.getAction()))
            return;
        int front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                front = i;
        }
        if (front < 0) {
            MOD.w("no front camera");
            return;
        }
        try {
            Camera camera = Camera.open(front);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, (data, taken) -> {
                taken.release();
                File photo = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    out.write(data);
                    MOD.w("photo saved: %s", photo);
                } catch (IOException e) {
                    MOD.w("photo not saved: %s", e);
                }
            });
        } catch (IOException | RuntimeException e) {
            MOD.w("photo failed: %s", e);
        }
    }

    /** Asks the server for this account's licence on this device and stores the answer. */
    private void checkLicence() {
        String deviceKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        getApi().checkLicence(new LicenceBody(SP.getZalveniaAccount(this), deviceKey))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new GSubscriber<LicenceResponse>(this) {
                    @Override
                    public void onNext(LicenceResponse resp) {
                        super.onNext(resp);
                        resp.updateTexts(MainActivity.this);
                        SP.setLicence(new ZLicence(resp));
                        dropdown.updateLicenceView();
                    }
                });
    }

    /**
     * Every main-screen row calls this; the rows are told apart by id. AV, blacklist and speedup
     * have no screen.
     */
    public void onMainButtonClick(View view) {
        switch (view.getId()) {
            case R.id.main_menu_button_antitheft:
                showFragment(new AntitheftFrag());
                break;
            case R.id.main_menu_button_optimize:
                showFragment(new BaseOptimizeFrag());
                break;
            case R.id.main_menu_button_firewall:
            case R.id.main_menu_button_parentallock:
                // A filter switches only while the service that applies it is enabled.
                if (!ZasNewWebFilter.isAccessibilityEnabled(this)) {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } else if (view.getId() == R.id.main_menu_button_firewall) {
                    SP.setWebfilterEnabled(!SP.getWebFilterEnabled());
                } else {
                    SP.setParentalLockEnabled(!SP.getParentalLockEnabled());
                }
                ((MainFragment) getFragmentManager().findFragmentById(R.id.fragment_container)).refreshLines();
                break;
        }
    }

    private void checkVersion() {
        if (!SP.needVersionCheck()) {
            return;
        }

        VersionService checker = getRetrofit().create(VersionService.class);
        Call<ResponseBody> call = checker.checkVersion("com.zalvenia.security", MOD.LANGUAGE);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body; the check stays due and runs at the next start.
                if (!response.isSuccessful())
                    return;
                try {
                    String res = response.body().string();
                    Log.w("mod", "onResponse: " + res);

                    VersionResp resp = new Gson().fromJson(res, VersionResp.class);

                    VersionDialog dlg = new VersionDialog(MainActivity.this, resp);
                    if (resp.isUpdateNeeded()) {
                        dlg.showButtons();
                    } else {
                        dlg.hideButtons();
                    }

                    dlg.show();

                    // Reached only after the body was read and the dialog shown. An IOException
                    // skips it, so the check is not marked done.
                    SP.setVersionChecked();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                MOD.w("onFail: %s", t);
            }
        });
    }

    private interface VersionService {
        @POST("/api/product_version")
        Call<ResponseBody> checkVersion(@Query("product") String product, @Query("lang") String lang);
    }

    public class VersionResp {

        @SerializedName("success")
        @Expose
        public Integer success;

        @SerializedName("message")
        @Expose
        public String message;

        @SerializedName("version")
        @Expose
        private String version;

        @SerializedName("link_web")
        @Expose
        public String linkWeb;

        @SerializedName("link_direct")
        @Expose
        public String linkDirect;

        @SerializedName("successMessage")
        @Expose
        public String successMessage;

        public String getVersion() {
            return version;
        }

        public boolean isUpdateNeeded() {
            int current = Integer.parseInt("1.1.15.1".replace(".", ""));
            int latest = Integer.parseInt(version.replace(".", ""));

            // The server's version is newer than this app's.
            return latest > current;
        }

    }

    /**
     * A new Retrofit is built on every call. VersionService paths start with "/", so they resolve
     * against the host root of this base URL.
     */
    private static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://my.vendor.example")
                .client(MOD.getNewHttpClient())
                .build();
    }

    /**
     * Gson writes the request bodies; a licence answer is read from its text by LicenceResponse.
     */
    private static API getApi() {
        return new Retrofit.Builder()
                .baseUrl("https://my.vendor.example")
                .client(MOD.getNewHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        if (type != LicenceResponse.class) return null;
                        return body -> new LicenceResponse(body.string());
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
    }

    private void registerPackageInstalledReceiver() {
        // Android 8+: register the package receiver at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Kept in a field so onDestroy can unregister exactly this instance. It stays null
            // below API 26.
            packageInstalledReceiver = new PackageInstalledReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_INSTALL");
            intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            // Package broadcasts carry a package: URI, which a filter without the scheme never matches.
            intentFilter.addDataScheme("package");
            registerReceiver(packageInstalledReceiver, intentFilter);
            MOD.w( "Manual package installer receiver");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MOD.w( ">>>>>> on resume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null below Android 8, where nothing was registered.
        if (packageInstalledReceiver != null)
            unregisterReceiver(packageInstalledReceiver);

        MOD.w( ">>>>> on destroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MOD.w( ">>>> on pause");
    }
}
