/*
 * Callback contract for API results: onNext receives the payload, onError one of the 771 to 778
 * reason codes with a message, and onCompleted ends the stream.
 */
package com.hm.floatmenu.api.base;

public interface ApiSubscriber<T> {
    int ERROR_API_EXCEPTION = 771;          //API异常
    int ERROR_SOCKET_TIMEOUT = 772;         //连接超时
    int ERROR_CONNECT_EXCEPTION = 773;      //连接异常
    int ERROR_HTTP_EXCEPTION = 774;         //逻辑异常
    int ERROR_PARSE_EXCEPTION = 775;        //解析异常
    int ERROR_SOCKET_EXCEPTION = 776;       //网络异常
    int ERROR_HOST_EXCEPTION = 777;         //HOST异常
    int ERROR_NET_EXCEPTION = 778;          //客户端网络异常

    void onNext(T data);

    void onError(int reason, String message);

    void onCompleted();
}
