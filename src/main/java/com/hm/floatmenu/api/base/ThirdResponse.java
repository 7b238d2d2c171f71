package com.hm.floatmenu.api.base;

public class ThirdResponse<T> {

    public int errno;                   //--------=0表示正确，否则error表示错误信息
    public String error;                //--------错误信息
    public T result;                    //--------返回的主体内容

    /**
     * Only errno 0 counts as success; error is not consulted here.
     */
    public boolean isSuccess() {
        return errno == 0;
    }
}
