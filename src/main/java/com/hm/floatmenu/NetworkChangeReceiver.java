/*
 * Manages a Wi-Fi hotspot through WifiApManager in response to connectivity broadcasts and the
 * HMFM_OPEN_AD action. Each broadcast first makes sure the manager exists and the hotspot
 * configuration has been created, with success kept in a persisted flag. Connectivity changes are
 * only logged and written to the action file, apart from clearing mIsOpenAP when a WIFI network is
 * listed. HMFM_OPEN_AD calls switchWifi(false) and then opens the hotspot. openAP and closeAP each
 * guard their work with a busy flag under their own lock, so overlapping calls return at once.
 */
package com.hm.floatmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.hm.floatmenu.tools.CommonUtil;
import com.hm.floatmenu.tools.ConfigUtil;
import com.hm.floatmenu.tools.HMSPUtil;
import com.hm.floatmenu.tools.LogUtils;
import com.hm.floatmenu.tools.WifiApManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final String TAG = "NetworkChangeReceiver";

    private WifiApManager mWifiApManager;

    /**
     * True once the hotspot configuration is known to exist, either from startWifiAp or from the
     * persisted flag; openAP and closeAP do nothing while it is false.
     */
    private boolean isAPCreateSuccess = false;

    private final String ETHERNET = "Ethernet";
    private final String WIFI = "WIFI";
    /**
     * Whether the hotspot is believed open: openAP acts only when it is false and closeAP only
     * when it is true, and a failed close leaves it true so the close can be retried.
     */
    private boolean mIsOpenAP = false;

    /**
     * Busy flags read and set under the ETHERNET and WIFI locks respectively; a call that arrives
     * while another open or close is running returns without doing anything.
     */
    private boolean mIsOpenAPing = false;
    private boolean mIsCloseAPing = false;

    /**
     * Does its work once per receiver instance, only while mWifiApManager is null. If the
     * persisted AP_CREATE_FLAG is false it creates the hotspot configuration and stores the
     * outcome, so a failure is retried by the next new instance; a stored true skips startWifiAp.
     */
    private void wifiApManagerInit(Context context) {
        if (mWifiApManager == null) {
            mWifiApManager = new WifiApManager(context);
            if (!HMSPUtil.getInstance().getSP().getBoolean(HMSPUtil.AP_CREATE_FLAG, false)) {
                isAPCreateSuccess = mWifiApManager.startWifiAp("SmartKplus", "12345678", WifiApManager.TYPE_WPA);
                LogUtils.showUILog(TAG, "WIFIAP first craete = " + isAPCreateSuccess);
                HMSPUtil.getInstance().update(HMSPUtil.AP_CREATE_FLAG, isAPCreateSuccess);
            } else {
                isAPCreateSuccess = true;
                LogUtils.showUILog(TAG, "WIFIAP isAPCreateSuccess = " + isAPCreateSuccess);
            }
        }

    }

    private void openAP() {
        synchronized (ETHERNET) {//开启wifi AP
            if (mIsOpenAPing) return;
            mIsOpenAPing = true;
        }
        // mIsOpenAP takes the raw result of openWifiAp, so a failed open leaves it false and the
        // next call tries again.
        if (isAPCreateSuccess && !mIsOpenAP) {
            CommonUtil.recordActionToFile("openAp");
            mIsOpenAP = mWifiApManager.openWifiAp();
            LogUtils.showUILog(TAG, "WIFIAP openWifiAp = " + mIsOpenAP);
        }
        synchronized (ETHERNET) {
            mIsOpenAPing = false;
        }
    }

    private void closeAP() {
        synchronized (WIFI) {//关闭AP
            if (mIsCloseAPing) return;
            mIsCloseAPing = true;
        }
        if (isAPCreateSuccess && mIsOpenAP) {
            CommonUtil.recordActionToFile("closeAP");
            boolean result = mWifiApManager.closeWifiAp();
            if (result) mIsOpenAP = false;
            LogUtils.showUILog(TAG, "WIFIAP closeWifiAp = " + result);
        }
        synchronized (WIFI) {
            mIsCloseAPing = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        wifiApManagerInit(context);
        LogUtils.showUILog(TAG, "WIFIAP NetworkChangeReceiver getAction = " + intent.getAction());
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Before Lollipop the Wi-Fi and mobile states are read by legacy type and only logged;
            // from Lollipop on, every current network is enumerated instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifiNetworkInfo.isConnected() && mobNetworkInfo.isConnected()) {
                    LogUtils.showUILog(TAG, "WIFI已连接,移动数据已连接");
                } else if (wifiNetworkInfo.isConnected() && !mobNetworkInfo.isConnected()) {
                    LogUtils.showUILog(TAG, "WIFI已连接,移动数据已断开");
                } else if (!wifiNetworkInfo.isConnected() && mobNetworkInfo.isConnected()) {
                    LogUtils.showUILog(TAG, "WIFI已断开,移动数据已连接");
                } else {
                    LogUtils.showUILog(TAG, "WIFI已断开,移动数据已断开");
                }
            } else {
                boolean hasWIFI = false, wifiConnected = false, hasEthernet = false, ethernetConnected = false;
                Network[] networks = connMgr.getAllNetworks();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);
                    sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected() + "\n");
                    if (networkInfo.getTypeName().equals(WIFI)) {
                        wifiConnected = networkInfo.isConnected();
                        hasWIFI = true;
                        // Seeing any network whose type name is WIFI resets mIsOpenAP, so a later
                        // openAP calls openWifiAp again even if the hotspot was marked open.
                        mIsOpenAP = false;
                    } else if (networkInfo.getTypeName().equals(ETHERNET)) {
                        hasEthernet = true;
                        ethernetConnected = networkInfo.isConnected();
                    }
                }

                LogUtils.showUILog(TAG, "Network:" + sb.toString());
                CommonUtil.recordActionToFile("CONNECTIVITY_SERVICE " + hasWIFI + " " + wifiConnected + " " + hasEthernet + " " + ethernetConnected);
            }
        } else if (intent.getAction().equals(ConfigUtil.HMFM_OPEN_AD)) {
            // The manager is non-null here because wifiApManagerInit already ran at the top of
            // onReceive, which also makes the init call below a no-op.
            mWifiApManager.switchWifi(false);
            CommonUtil.recordActionToFile("HMFM_OPEN_AD");
            LogUtils.showUILog(TAG, "boot COMPLETED openAP");
            wifiApManagerInit(context);
            openAP();
        }
    }
}
