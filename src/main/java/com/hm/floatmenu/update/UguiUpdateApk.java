/*
 * Keeps this app's APK up to date, using a fixed external-storage path. checkUpdate first looks
 * for a package downloaded earlier. It reuses that package only if the shared preferences show it
 * not yet installed, newer than the running version, and MD5-identical to the file verified at
 * download time. Otherwise it asks the server through the base class, and a newer server version
 * starts a download. startUpdate then records the version, the MD5 and an install flag of false,
 * so a later checkUpdate can find the package and install it silently.
 */
package com.hm.floatmenu.update;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.hm.floatmenu.api.beans.NewestVersionInfo;
import com.hm.floatmenu.tools.CommonUtil;
import com.hm.floatmenu.tools.ConfigUtil;
import com.hm.floatmenu.tools.HMSPUtil;

import java.io.File;

public class UguiUpdateApk extends UguiUpdateBase {
    /**
     * 安装包文件夹路径
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory()+"/AutoUpdate/";
    public static final String FILE_NAME = "HMFloatMenu.apk";

    public UguiUpdateApk(Context activity) {
        super(activity, FILE_PATH, FILE_NAME);
        TAG = "UGuiUpdateApk";
    }

    //检测指定路径的安装包是否更新
    public static boolean checkLatestDownloadApk(Context context) {
        // Same path that the base constructor builds as completeFilePath, so the file that
        // onSuccess renames into place is the one checked here.
        String completeFilePath = FILE_PATH + FILE_NAME;
        File file = new File(completeFilePath);
        if (file.exists()) {
            Log.e("installDownloadApk", completeFilePath + " is exist!");
            //检测是否已经安装过
            boolean install_flag = HMSPUtil.getInstance().getSP().getBoolean(HMSPUtil.APK_INSTALL_FLAG, false);
            // With no stored version, the default "" pads to "0" and is never newer than the
            // current version, so a package with no record is deleted below.
            if (!install_flag && isHasNewestVersion(HMSPUtil.getInstance().getSP().getString(HMSPUtil.APK_DOWNLOAD_VERSION,""),CommonUtil.getVersionName(context))
                    && HMSPUtil.getInstance().getSP().getString(HMSPUtil.APK_DOWNLOAD_MD5, "").equals(ActivityTool.MD5Sum(completeFilePath))){//未安装、下载的版本高于当前版本且文件仍是下载时校验过的包
                Log.e("installDownloadApk", completeFilePath + " to install!");
                return true;
            }
            //已安装、下载的版本不高于当前版本或文件已被改动，删除这个本地下载包
            Log.e("installDownloadApk", completeFilePath + " to delete!");
            file.delete();
        }
        return false;
    }

    public void checkUpdate(){
        Log.e(TAG, "start checkUpdate ........");
        //检查本地存在的最新包
        if(checkLatestDownloadApk(mActivity)){
            // Installing from the local file returns early, so no server request is made during
            // this call.
            CommonUtil.silenceInstall(mActivity.getPackageName(),FILE_PATH + FILE_NAME);
            return ;
        }
        checkUpdateByApi(ConfigUtil.MAIN_PRODUCT_TYPE,CommonUtil.getVersionName(mActivity));
    }
    public void checkUpdate(boolean showProcess){
        Log.e(TAG, "! start checkUpdate ........" + showProcess);
        // Set before checkUpdate because startDownload, reached later through the server reply,
        // reads it to decide whether to show the progress dialog.
        isShowProcess = showProcess;
        checkUpdate();
    }

    @Override
    public void checkUpdateResult(NewestVersionInfo newestInfo) {
        if(isHasNewestVersion(newestInfo.EditionNo,CommonUtil.getVersionName(mActivity))) {//新版本
            Log.e(TAG, "提示下载更新！");
            startDownload();
        }else{
            Log.e(TAG, "已是最新版本！");
            deleteOldPackage();
        }
    }

    @Override
    public void cancelUpdate() {
        Log.e(TAG, "cancelUpdate to check！");
    }

    @Override
    public void startUpdate() {
        Log.e(TAG, "startUpdate => " + newVersionName);
        File apkfile = new File(completeFilePath);
        if (!apkfile.exists()) {
            cancelUpdate();//文件不存在
            return;
        }else{
            // The flag is reset to false so that checkLatestDownloadApk treats this package as
            // pending. The MD5 is stored uppercased, the same form onSuccess verified against.
            HMSPUtil.getInstance().update(HMSPUtil.APK_INSTALL_FLAG, false);
            HMSPUtil.getInstance().update(HMSPUtil.APK_DOWNLOAD_VERSION,newVersionName);
            HMSPUtil.getInstance().update(HMSPUtil.APK_DOWNLOAD_MD5, fileMD5.toUpperCase());
        }
        Log.e(TAG, "startUpdate do！" + apkfile.toString());
    }
}
