package com.hm.floatmenu.tools;

import android.os.Environment;

/**
 * 配置文件
 */

public class ConfigUtil {
    /**
     * 基础常量
     */
    public static final String MAIN_PRODUCT_TYPE = "hm_float_menu";          // 产品编号

    /**
     * 版本及更新API
     */
    public static final boolean IS_OPEN_AUTO_UPDATE = true;                  // 是否开启自动更新

    /**
     * Host name only, with no scheme; the test entry currently points at the same host.
     */
    public static final String VERSION_API_BASE_ADDRESS = "ad.vendor.example";  // API的域名

    public static final String VERSION_API_BASE_ADDRESS_TEST = "ad.vendor.example";  // API-测试的域名

    public static final String APK_FILE_TYPE = ".apk";

    public static final String HMFM_OPEN_AD = "hm_fm_open_ad";

    /**
     * Resolved once when the class loads, from external storage, with a trailing slash so file
     * names can be appended directly.
     */
    public static final String DOWNLOAD_FILE_PATH = Environment.getExternalStorageDirectory() +  "/AutoUpdate/";// apk下载位置


}
