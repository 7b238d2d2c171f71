package com.hm.floatmenu.tools;

import android.util.Log;

/**
 * 日志工具：界面日志与接口日志都写到 Android 日志
 */
public class LogUtils {

    /**
     * Both kinds go to the debug level and can be told apart only by tag.
     */
    public static void showUILog(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void showApiLog(String tag, String msg) {
        Log.d(tag, msg);
    }
}
