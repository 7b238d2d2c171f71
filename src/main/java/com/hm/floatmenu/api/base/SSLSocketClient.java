package com.hm.floatmenu.api.base;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS 连接使用的 SSLSocketFactory 与主机名校验（系统默认）
 */
public class SSLSocketClient {

    /**
     * Returns the platform defaults, so certificate and host checks stay those of
     * HttpsURLConnection.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
