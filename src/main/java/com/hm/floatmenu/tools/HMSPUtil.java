package com.hm.floatmenu.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.hm.floatmenu.HmApplication;

/**
 * 应用配置存储（SharedPreferences），每次修改立即保存
 */
public class HMSPUtil {
    public static final String AP_CREATE_FLAG = "ap_create_flag";             // 热点是否已创建
    public static final String VIRTUAL_MAC_ADDRESS = "virtual_mac_address";   // 无硬件mac时的虚拟mac
    public static final String APK_INSTALL_FLAG = "apk_install_flag";         // 下载包是否已安装
    public static final String APK_DOWNLOAD_VERSION = "apk_download_version"; // 下载包的版本号
    public static final String APK_DOWNLOAD_MD5 = "apk_download_md5";         // 下载包校验过的MD5

    private static final String SP_NAME = "HMFloatMenu";

    private static HMSPUtil mInstance = new HMSPUtil();

    public static HMSPUtil getInstance() {
        return mInstance;
    }

    public SharedPreferences getSP() {
        // Looked up through the application on each call, so callers need no Context. MODE_PRIVATE
        // keeps the file to this app.
        return HmApplication.myApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void update(String key, boolean value) {
        // commit writes synchronously, so the value is on disk before the next step runs, for
        // example before a process restart.
        getSP().edit().putBoolean(key, value).commit();
    }

    public void update(String key, String value) {
        getSP().edit().putString(key, value).commit();
    }
}
