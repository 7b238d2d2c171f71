package com.hm.floatmenu.api;

import com.fzq.hmhttp.hmokhttp3.RequestBody;
import com.fzq.hmhttp.hmretrofit2.http.Body;
import com.fzq.hmhttp.hmretrofit2.http.POST;
import com.hm.floatmenu.api.base.MyResponse;
import com.hm.floatmenu.api.beans.NewestVersionInfo;

import rx.Observable;

public interface APIService {

    @POST("UpgradeService.ashx")
    Observable<MyResponse<NewestVersionInfo>> getNewestVersionInfoJson(@Body RequestBody requestBody);
}
