package com.hm.floatmenu.api.base;

import com.hm.floatmenu.tools.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 记录每个请求与响应
 */
public class MyLogInterceptor implements Interceptor {
    private static final String TAG = "API_LOG";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtils.showApiLog(TAG, "--> " + request.method() + " " + request.url());
        // Time is taken just before proceed, so the logged milliseconds cover the network call
        // only.
        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        // peekBody copies at most 64 KiB (65536 bytes) without consuming the body, so the caller
        // can still read the whole response after it has been logged.
        LogUtils.showApiLog(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms) "
                + response.peekBody(64 * 1024).string());
        return response;
    }
}
