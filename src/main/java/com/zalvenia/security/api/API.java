package com.zalvenia.security.api;

import com.zalvenia.security.api.req.LicenceBody;
import com.zalvenia.security.components.licence.LicenceResponse;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit endpoints whose results arrive as RxJava Observables.
 */
public interface API {
    @GET("/api")
    Observable<Response<Void>> test();

    /**
     * Tells the server the body is UTF-8 JSON.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/check-license")
    Observable<LicenceResponse> checkLicence(@Body LicenceBody body);
}
