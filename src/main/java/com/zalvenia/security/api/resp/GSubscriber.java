package com.zalvenia.security.api.resp;

import android.util.Log;

import com.zalvenia.security.activities.BaseActivity;
import com.zalvenia.security.components.BaseFragment;

import io.reactivex.observers.DisposableObserver;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava2.HttpException;

/**
 * Base observer that shows progress on start and hides it on next or error. It holds the activity
 * weakly, so a pending request does not keep it alive.
 */
public abstract class GSubscriber<T> extends DisposableObserver<T> {
    private final WeakReference<BaseActivity> activity;

    private boolean isHideProgress = true;

    /**
     * No activity here, so every progress call is skipped.
     */
    public GSubscriber() { this.activity = null; }

    public GSubscriber(BaseFragment fragment) { this(fragment, true); }

    /**
     * With isHideProgress false, onNext leaves progress showing. onError still hides it.
     */
    public GSubscriber(BaseFragment fragment, boolean isHideProgress) {
        if (fragment == null) this.activity = null;
        else this.activity = new WeakReference<>(fragment.getBaseActivity());

        this.isHideProgress = isHideProgress;
    }

    public GSubscriber(BaseActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activity != null && activity.get() != null)
            activity.get().showProgress();
    }

    /**
     * Completion does not touch the progress indicator.
     */
    @Override
    public void onComplete() {

    }

    private void hideProgress() { if (activity != null && activity.get() != null) activity.get().hideProgress(); }

    @Override
    public void onNext(T resp) {
        if (isHideProgress)
            hideProgress();
    }

    @Override
    public void onError(Throwable e) {
        // Runs regardless of isHideProgress.
        hideProgress();

        if(e instanceof HttpException) {
            // onHttpError always runs first. onHttpErrorResult runs only if the error body is JSON
            // whose "result" string parses as an array. Read or parse failures are only printed.
            onHttpError((HttpException) e);
            if(((HttpException) e).response() != null && ((HttpException) e).response().errorBody() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());

                    JSONArray result = new JSONArray(jsonObject.getString("result"));

                    onHttpErrorResult(result);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            onGeneralError(e);
        }
    }

    public void onGeneralError(Throwable error) {
        error.printStackTrace();
        Log.w("mod", "onGeneralError: " + error);
    }

    public void onHttpError(HttpException error) {
        error.printStackTrace();
        Log.w("mod", "onHttpError: " + error);
    }

    public void onHttpErrorResult(JSONArray error) {
        Log.w("mod", "onHttpErrorResult: " + error.toString());
    }
}
