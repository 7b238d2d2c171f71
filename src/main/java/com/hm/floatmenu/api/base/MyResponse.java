/*
 * Gson-mapped envelope for server replies: result equal to 1 means success, data holds the payload
 * and result_desc the error text, which getMessage and setMessage read and write.
 */
package com.hm.floatmenu.api.base;

public class MyResponse<T> {

    public int result;                  //--------=1表示正确，否则result_desc表示错误信息
    public String result_desc;      //--------客户端可以识别的错误信息
    public T data;                      //--------返回的主体内容

    public String randomkey;              //--------随机key用于加密使用----无需关注
    public String signature;              //--------数据的签名----无需关注

    public String getRandomKey() {
        return randomkey;
    }

    public void setRandomKey(String key) {
        randomkey = key;
    }

    public String getMessage() {
        return result_desc;
    }

    public void setMessage(String error) {
        result_desc = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Any other result, including the default 0, counts as failure.
     */
    public boolean isSuccess() {
        return result == 1;
    }
}
