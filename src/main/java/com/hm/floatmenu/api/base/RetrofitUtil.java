/*
 * Builds and caches a single Retrofit-backed APIService for the version host and provides RxJava
 * transformers that unwrap response envelopes. getVersionService lazily creates the OkHttpClient,
 * Retrofit and service under a class lock and keeps them in static fields until
 * cleanAPIVersionServices drops them. Subclasses compose an endpoint's Observable with
 * applySchedulers or applyThirdSchedulers to run it on the io scheduler, deliver on the main
 * thread, and turn success into the payload or failure into an APIException.
 */
package com.hm.floatmenu.api.base;

import android.util.Log;

import com.hm.floatmenu.api.APIService;
import com.hm.floatmenu.tools.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RetrofitUtil {

    public static final String HTTPS_HEAD = "https://";
    public static final String HTTP_HEAD = "http://";

    private static String TAG = "API_LOG_retrofit";

    public static final int HTTP_TIME_OUT_10 = 10;
    public static final int HTTP_TIME_OUT_15 = 15;

    /**
     * Static, so every subclass instance shares one client and service until
     * cleanAPIVersionServices clears them.
     */
    private static Retrofit retrofitVersion;

    private static APIService APIVersionServices;

    /**
     * Builds the service on first use and caches it; if Retrofit construction failed, the cache
     * stays null, null is returned, and the next call tries again.
     */
    public APIService getVersionService() {
        synchronized (RetrofitUtil.class) {
            if (APIVersionServices == null) {
                Retrofit retrofit = getVersionRetrofit();
                if (retrofit != null) {
                    APIVersionServices = retrofit.create(APIService.class);
                }

            }
            return APIVersionServices;
        }
    }

    /**
     * Clearing both caches under the same class lock makes the next getVersionService call build a
     * fresh client, Retrofit and service.
     */
    public void cleanAPIVersionServices() {
        synchronized (RetrofitUtil.class) {
            Log.d(TAG, "cleanAPIVersionServices call----------------->");
            APIVersionServices = null;
            retrofitVersion = null;
        }
    }

    /**
     * Not synchronized itself; its only caller is getVersionService, which holds the class lock,
     * so two threads never build clients at once.
     */
    private Retrofit getVersionRetrofit() {
        if (retrofitVersion == null) {
            Log.d(TAG, "getVersionRetrofit call----------------->" + "http://ad.vendor.example/");
            // OkHttp runs application interceptors in the order they are added, so
            // MyLogInterceptor receives the request before the apiVersion header is attached.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new MyLogInterceptor())
                    .connectTimeout(HTTP_TIME_OUT_15, TimeUnit.SECONDS)
                    .writeTimeout(HTTP_TIME_OUT_15, TimeUnit.SECONDS)
                    .readTimeout(HTTP_TIME_OUT_15, TimeUnit.SECONDS)
                    .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                    .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {

                            Log.d(TAG, "getVersionRetrofit intercept----------------->");
                            Request.Builder builder = chain
                                    .request()
                                    .newBuilder()
                                    .addHeader("apiVersion", "1.0.0");

                            Request request = builder.build();
                            return chain.proceed(request);
                        }
                    })
                    .build();
            // A builder exception is only logged and leaves retrofitVersion null, which ends in
            // APIServiceManage's error Observable.
            try {
                retrofitVersion = new Retrofit.Builder()
                        .client(httpClient)
                        .baseUrl("http://ad.vendor.example/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "Error:" + e.getMessage());
            }

        }
        return retrofitVersion;
    }

    /**
     * Returns the one shared raw transformer cast to the caller's type, so no transformer is
     * created per call.
     */
    protected <T> Observable.Transformer<MyResponse<T>, T> applySchedulers() {
        return transformer;
    }

    final Observable.Transformer transformer = new Observable.Transformer() {
        @Override
        public Object call(Object observable) {
            // Because flatMap comes after observeOn, the network call runs on the io scheduler
            // while flatResponse runs on the main thread.
            return ((Observable) observable).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1() {
                        @Override
                        public Object call(Object response) {
                            return flatResponse((MyResponse) response);
                        }
                    });
        }
    };

    /**
     * Success emits data once and then completes; failure emits only an error, so a reply with
     * result 0 and result_desc "bad" becomes APIException("0", "bad").
     */
    public <T> Observable<T> flatResponse(final MyResponse<T> response) {

        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                Log.d(TAG, "flatResponse call----------------->" + response.result_desc);
                if (response.isSuccess()) {
                    // Each delivery is skipped once the subscriber has unsubscribed, so a reply
                    // that arrives after teardown is dropped silently.
                    if (!subscriber.isUnsubscribed())
                        subscriber.onNext(response.data);
                    if (!subscriber.isUnsubscribed())
                        subscriber.onCompleted();
                } else {
                    if (!subscriber.isUnsubscribed())
                        subscriber.onError(new APIException("" + response.result, response.result_desc));
                }
            }
        });
    }

    final Observable.Transformer thirdTransformer = new Observable.Transformer() {
        @Override
        public Object call(Object observable) {
            return ((Observable) observable).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1() {
                        @Override
                        public Object call(Object response) {
                            return thirdFlatResponse((ThirdResponse) response);
                        }
                    });
        }
    };

    /**
     * Mirrors flatResponse for ThirdResponse, which thirdTransformer feeds it: success emits
     * result, and failure raises an APIException built from errno as text and error.
     */
    public <T> Observable<T> thirdFlatResponse(final ThirdResponse<T> response) {

        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                LogUtils.showApiLog(TAG, "thirdFlatResponse call----------------->" + response.errno);
                if (response.isSuccess()) {
                    if (!subscriber.isUnsubscribed())
                        subscriber.onNext(response.result);
                    if (!subscriber.isUnsubscribed())
                        subscriber.onCompleted();
                } else {
                    if (!subscriber.isUnsubscribed())
                        subscriber.onError(new APIException("" + response.errno, response.error));
                }
            }
        });
    }

    protected <T> Observable.Transformer<ThirdResponse<T>, T> applyThirdSchedulers() {
        return thirdTransformer;
    }

    /**
     * Numbers are sent as their decimal text, so 42 becomes the text/plain body "42".
     */
    protected RequestBody createRequestBody(int intValue) {
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(intValue));
    }

    protected RequestBody createRequestBody(long longValue) {
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(longValue));
    }

    protected RequestBody createRequestBody(String strValue) {
        return RequestBody.create(MediaType.parse("text/plain"), strValue);
    }

    protected RequestBody createRequestBody(File file) {
        return RequestBody.create(MediaType.parse("image/*"), file);
    }

}
