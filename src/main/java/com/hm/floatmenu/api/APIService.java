/*
 * Declares the Retrofit endpoint that POSTs a request body to the upgrade service and returns
 * enveloped newest-version information as an Observable.
 */
package com.hm.floatmenu.api;

import com.hm.floatmenu.api.base.MyResponse;
import com.hm.floatmenu.api.beans.NewestVersionInfo;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface APIService {

    @POST("UpgradeService.ashx")
    Observable<MyResponse<NewestVersionInfo>> getNewestVersionInfoJson(@Body RequestBody requestBody);
}
