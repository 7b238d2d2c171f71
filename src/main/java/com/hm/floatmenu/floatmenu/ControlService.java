package com.hm.floatmenu.floatmenu;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.hm.floatmenu.NetworkChangeReceiver;
import com.hm.floatmenu.tools.ConfigUtil;
import com.hm.floatmenu.tools.LogUtils;
import com.hm.floatmenu.update.UguiUpdateApk;

/**
 * 常驻服务：显示悬浮菜单，监听网络变化与开启热点广播，检查自动更新
 */
public class ControlService extends Service {
    private final String TAG = "ControlService";

    private NetworkChangeReceiver mNetworkChangeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: binding always returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.showUILog(TAG, "onCreate");
        FloatMenuView.getInstance(this).initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConfigUtil.HMFM_OPEN_AD);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // Registered here and unregistered in onDestroy, so broadcasts stop reaching the receiver
        // once the service is destroyed.
        registerReceiver(mNetworkChangeReceiver, filter);

        // The update check runs on every creation of the service while the flag is set.
        if (ConfigUtil.IS_OPEN_AUTO_UPDATE) {
            new UguiUpdateApk(this).checkUpdate();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.showUILog(TAG, "onDestroy");
        unregisterReceiver(mNetworkChangeReceiver);
        super.onDestroy();
    }
}
