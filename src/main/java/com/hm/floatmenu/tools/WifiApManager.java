package com.hm.floatmenu.tools;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Wi-Fi热点管理：通过WifiManager的系统接口配置、开启和关闭热点（需系统应用权限）
 */
public class WifiApManager {
    private static final String TAG = "WifiApManager";

    public static final int TYPE_WPA = 3; // WPA/WPA2 PSK，其他类型为无密码热点

    private WifiManager mWifiManager;
    private WifiConfiguration mWifiConfig;

    public WifiApManager(Context context) {
        // The application context is kept, so no Activity is held by this object.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 设置热点配置
     *
     * @param type TYPE_WPA 时使用密码，否则为无密码热点
     * @return 系统是否接受了配置
     */
    public boolean startWifiAp(String ssid, String password, int type) {
        // Any type other than TYPE_WPA gives an open network, and password is then ignored.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        if (type == TYPE_WPA) {
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // Kept because openWifiAp and closeWifiAp pass it on. It is null until startWifiAp has
        // run.
        mWifiConfig = config;
        return invoke("setWifiApConfiguration", new Class[]{WifiConfiguration.class}, config);
    }

    public boolean openWifiAp() {
        // Below Android 8.0 one method both enables and disables the hotspot. From 8.0 on,
        // startSoftAp and stopSoftAp are looked up instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return invoke("setWifiApEnabled", new Class[]{WifiConfiguration.class, boolean.class}, mWifiConfig, true);
        }
        return invoke("startSoftAp", new Class[]{WifiConfiguration.class}, mWifiConfig);
    }

    public boolean closeWifiAp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return invoke("setWifiApEnabled", new Class[]{WifiConfiguration.class, boolean.class}, mWifiConfig, false);
        }
        // stopSoftAp takes no argument, so the empty type array must match its signature.
        return invoke("stopSoftAp", new Class[0]);
    }

    /**
     * 打开或关闭Wi-Fi（热点与Wi-Fi不能同时打开）
     */
    public boolean switchWifi(boolean enabled) {
        // Wi-Fi must be off before the hotspot opens. The result is passed on unchanged.
        boolean result = mWifiManager.setWifiEnabled(enabled);
        LogUtils.showUILog(TAG, "setWifiEnabled " + enabled + " = " + result);
        return result;
    }

    /**
     * Reflection errors never escape: a missing method and a failed call both return false. For an
     * InvocationTargetException the cause is logged instead of the wrapper.
     */
    private boolean invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = WifiManager.class.getMethod(name, types);
            // A null or non-Boolean return makes this line throw, and that falls into the generic
            // catch.
            boolean result = (Boolean) method.invoke(mWifiManager, args);
            LogUtils.showUILog(TAG, name + " = " + result);
            return result;
        } catch (NoSuchMethodException e) {
            LogUtils.showUILog(TAG, name + " is not on this platform (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            LogUtils.showUILog(TAG, name + " failed: " + (e.getCause() != null ? e.getCause() : e));
        }
        return false;
    }
}
