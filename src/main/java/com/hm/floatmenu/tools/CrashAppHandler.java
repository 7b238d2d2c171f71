package com.hm.floatmenu.tools;

import android.content.Context;
import android.util.Log;

/**
 * 捕获本地应用异常：记录到文件后交给原来的处理者
 */
public class CrashAppHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashAppHandler";

    private static CrashAppHandler mInstance = new CrashAppHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler; // 被替换的处理者

    private CrashAppHandler() {
    }

    public static CrashAppHandler getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling init again must not make this handler its own predecessor, which would hand each
        // crash back to itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaughtException in " + thread.getName(), ex);
        // Needs init to have run first, since mContext is read here.
        CommonUtil.recordActionToFile("CRASH " + mContext.getPackageName() + " " + thread.getName() + " " + Log.getStackTraceString(ex));
        // With no previous handler, the exception stops here once it has been recorded.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
