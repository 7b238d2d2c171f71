package com.hm.floatmenu.api.base;

/**
 * 接口返回的错误：错误码与错误信息
 */
public class APIException extends RuntimeException {
    public final String code;

    /**
     * code is the error code the interface returned, and message becomes the exception message.
     */
    public APIException(String code, String message) {
        super(message);
        this.code = code;
    }
}
