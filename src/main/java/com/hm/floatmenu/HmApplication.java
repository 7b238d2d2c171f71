/*
 * Keeps the running Application in a static field that myApplication returns, and installs
 * CrashAppHandler as soon as the process starts.
 */
package com.hm.floatmenu;

import android.app.Application;

import com.hm.floatmenu.tools.CrashAppHandler;

public class HmApplication extends Application {

    public static HmApplication mHmApplication;

    public static HmApplication myApplication() {
        return mHmApplication;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mHmApplication = this;
        CrashAppHandler.getInstance().init(this);//捕获本地应用异常处理类
    }
}
