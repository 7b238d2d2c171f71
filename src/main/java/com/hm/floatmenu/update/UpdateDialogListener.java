/*
 * Callbacks the update dialogs invoke on button clicks, used in place of UpdateAppManager.
 */
package com.hm.floatmenu.update;

/**
 * @description: 升级Dialog回调
 */
public interface UpdateDialogListener {
    void onStartDownLoad();

    void onCancelDownLoad();

    void onRestartDownLoad();


    void onStartUpdate();

    void onCancelUpdate();
}
