/*
 * Singleton facade over RetrofitUtil's version service that returns unwrapped, scheduled version
 * info, or an error Observable when no service could be built.
 */
package com.hm.floatmenu.api;

import android.util.Log;

import com.hm.floatmenu.api.base.APIException;
import com.hm.floatmenu.api.base.RetrofitUtil;
import com.hm.floatmenu.api.beans.NewestVersionInfo;

import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;

public class APIServiceManage extends RetrofitUtil {

    /**
     * Holder idiom: the instance is created when getInstance first loads SingletonHolder.
     */
    private static class SingletonHolder {
        private static final APIServiceManage sInstance = new APIServiceManage();
    }

    public static APIServiceManage getInstance() {
        return SingletonHolder.sInstance;
    }


    private <T> Observable<T> apiErrorException() {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                Log.d("APIServiceManage", "APIServiceManage call----------------->onError");
                subscriber.onError(new APIException("", "接口异常，请重启！"));
            }
        });
    }


    /**
     * 最新的版本信息
     */
    public Observable<NewestVersionInfo> getNewestVersionInfoJson(RequestBody requestBody) {
        APIService apiService = getVersionService();
        if (apiService != null) {
            return apiService.getNewestVersionInfoJson(requestBody).compose(this
                    .<NewestVersionInfo>applySchedulers());
        }
        // Reached when getVersionService returns null, that is when Retrofit could not be built;
        // subscribers then get an APIException rather than a null service.
        return apiErrorException();
    }

}
