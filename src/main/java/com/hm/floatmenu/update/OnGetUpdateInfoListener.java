package com.hm.floatmenu.update;

/**
 * Callbacks for the states of an update check and its download.
 */
public interface OnGetUpdateInfoListener {
    void onNewestListener();

    void onDownLoadComplete();

    void onDownLoadingListener();

    void onConnectServerFailed();
}
