/*
 * Holds the shared update flow that subclasses complete through checkUpdateResult, cancelUpdate
 * and startUpdate. checkUpdateByApi sends one signed JSON version request at a time and stores the
 * reply's version, MD5 and URL in fields. The subclass decides whether to call startDownload. The
 * download goes to a temporary ".download" file, and myDownloadListener renames it to the final
 * name only if its MD5 matches the server value, then calls startUpdate. Any failure or mismatch
 * calls cancelUpdate. Version numbers are compared by zero-padding each dot-separated segment and
 * comparing the joined digits as longs.
 */
package com.hm.floatmenu.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.hm.floatmenu.api.APIServiceManage;
import com.hm.floatmenu.api.base.ApiSubscriber;
import com.hm.floatmenu.api.beans.AppInfo;
import com.hm.floatmenu.api.beans.NewestVersionInfo;
import com.hm.floatmenu.tools.CommonUtil;
import com.hm.floatmenu.tools.MD5Util;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;

public abstract class UguiUpdateBase {
    public UpdateBaseStub updateBaseStub;
    protected String TAG = "UguiUpdateBase";
    protected Context mActivity;
    /**
     * Suffix for the file while it downloads; the file only gets its final name after the MD5
     * check in onSuccess.
     */
    protected String DOWNLOAD = ".download";

    protected String tempFileName = "";
    protected String fileName = "";         //最终文件名
    protected String filePath = "";         //最终文件所在路径
    protected String completeFilePath = ""; //最终文件全路径名
    protected String tempCompleteFilePath = "";//临时文件全路径名
    protected String newVersionName = "";   //新版本号
    protected boolean isForce = false;      //是否强制下载新版本
    protected boolean isShowProcess = false;//是否在下载进度 显示 下载进度对话框
    protected String fileMD5 = "";          //文件md5
    protected String newUrl = "";           //新文件的下载链接
    /**
     * Non-null while a version request is pending; it is set under this object's monitor and
     * cleared by each callback, so a new check can start afterwards.
     */
    private Subscription mCurrentSubscription = null;

    /**
     * 构造函数，初始化文件名称、路径等
     *
     * @param activity
     */
    public UguiUpdateBase(Context activity, String file_path, String file_name) {
        Log.d(TAG, "UguiUpdateBase create!!!");
        mActivity = activity;
        filePath = file_path;
        fileName = file_name;

        // With UguiUpdateApk's arguments, the temporary file is HMFloatMenu.apk.download, in the
        // same folder as the final HMFloatMenu.apk.
        tempFileName = file_name + DOWNLOAD;
        completeFilePath = file_path + file_name;
        tempCompleteFilePath = file_path + tempFileName;
    }

    /**
     * 根据HTTP API 检查升级信息
     * @param productType
     * @param editionNo
     */
    public void checkUpdateByApi(String productType, String editionNo) {
        String dogNo = CommonUtil.getDogNO(CommonUtil.readTxtFile("/data/h11_devinfo.txt"));

        // When the device info file yields no dogNo, the MAC address is used in its place.
        if(TextUtils.isEmpty(dogNo)){
            dogNo = CommonUtil.getMac(mActivity);
        }
        Log.e(TAG, " dogNO = " + dogNo);

        Gson gson = new Gson();
        AppInfo connectBean = new AppInfo();
        connectBean.type = 4;
        connectBean.dogno = dogNo;
        // The timestamp is in seconds, and randomkey is a new 32-character string for each
        // request.
        connectBean.timestamp = System.currentTimeMillis() / 1000;
        connectBean.randomkey = CommonUtil.createRandomString(false, 32);
        connectBean.data.CompanyName = "haimei";
        connectBean.data.ProductCategory = "vod";
        connectBean.data.ProductClass = "lan";
        connectBean.data.ProductType = productType;
        connectBean.data.EditionType = "formal";
        connectBean.data.EditionNo = editionNo;
        // The signature is a chained MD5: first of the data string, the timestamp and a fixed
        // suffix, then rehashed with dogno appended, then with randomkey appended. Changing any of
        // these fields after this point leaves the signature stale.
        String signature = MD5Util.getStringMD5(connectBean.data.get2MD5String() + connectBean.timestamp + "VodUpgradeIn");
        signature = MD5Util.getStringMD5(signature + connectBean.dogno);
        signature = MD5Util.getStringMD5(signature + connectBean.randomkey);
        connectBean.signature = signature;

        String json = gson.toJson(connectBean);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        /* subscribe即可执行网络请求 */
        synchronized (this) {
            // A second call while a request is pending returns without sending anything.
            if (mCurrentSubscription != null) {
                Log.e(TAG, " checkUpdateByApi done, waiting ......");
                return;
            }
            mCurrentSubscription = APIServiceManage.getInstance().getNewestVersionInfoJson(requestBody)
                    .subscribe(CommonUtil.newSubscriber(new ApiSubscriber<NewestVersionInfo>() {
                        @Override
                        public void onCompleted() {
                            Log.e(TAG, " checkUpdateByApi onCompleted ! ......");
                            mCurrentSubscription = null;
                        }

                        @Override
                        public void onNext(NewestVersionInfo info) {
                            Log.e(TAG, " checkUpdateByApi onNext ! ......");
                            mCurrentSubscription = null;
                            // The reply is stored before checkUpdateResult runs, because
                            // startDownload, onSuccess and startUpdate read this URL, MD5 and
                            // version later.
                            newVersionName = info.EditionNo;
                            fileMD5 = info.FileMd5;
                            newUrl = info.FileUrl;
                            isForce = true;
                            checkUpdateResult(info);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            mCurrentSubscription = null;
                            Log.e(TAG, " checkUpdateByApi onError......" + msg);
                            // A failed check removes any finished package at the final path and
                            // reports cancellation to the subclass.
                            deleteOldPackage();
                            cancelUpdate();
                        }
                    }));
        }
    }

    /**
     * 根据检查结果执行升级
     *
     * @param result
     */
    public abstract void checkUpdateResult(NewestVersionInfo result);

    /**
     * 取消操作，将当前 升级 状态 取消
     */
    public abstract void cancelUpdate();

    /**
     * 升级
     */
    public abstract void startUpdate();

    /**
     * 判断是否有最新版本
     * 远程与当前版本号都按.拆分，每段不足两位前补0后拼接；两者按数字比较，远程较大即有新版本
     *
     * @return
     */
    public static boolean isHasNewestVersion(String remoteName, String currentName) {
        Log.e("UguiUpdateBase", "remoteVersion:" + remoteName);
        // Example: remote "1.2.10" pads to "010210" and current "1.2.9" pads to "010209", so 10210
        // > 10209 and the result is true. Equal versions give false.
        String remoteTemp = padVersion(remoteName);

        Log.e("UguiUpdateBase", "remoteVersionTemp:" + remoteTemp);

        String currentTemp = padVersion(currentName);
        Log.e("UguiUpdateBase", "remoteVersionTemp:"+remoteTemp+" currentVersionTemp:"+currentTemp);

        if (TextUtils.isEmpty(remoteTemp) || TextUtils.isEmpty(currentTemp)) {
            Log.e("UguiUpdateBase", "Error Version is Null!!!!!!!!");
            return false;
        }
        long remoteNum = Long.parseLong(remoteTemp);
        long currentNum = Long.parseLong(currentTemp);

        if (remoteNum > currentNum) {
            return true;
        }
        return false;
    }

    private static String padVersion(String versionName) {
        String versionTemp = "";
        // A one-character segment gets one leading zero, and longer segments are appended
        // unchanged. An empty name splits into [""] and so pads to "0".
        for (String segment : versionName.split("\\.")) {
            if (segment.length() < 2) {
                versionTemp += "0";
            }
            versionTemp += segment;
        }
        return versionTemp;
    }

    protected void startDownload() {
        Log.e(TAG, " startDownload .......");
        // mkdirs creates the folder and any missing parents before the download manager writes the
        // temporary file there.
        new File(filePath).mkdirs();
        MyUpdateDownloadManager.getInstance().
                addDownloadTask(newUrl, filePath, tempFileName);
        Log.e(TAG, " startDownload 新版本");
        MyUpdateDownloadManager.getInstance().startDownloadTask(newUrl, myDownloadListener, true);
        // The progress dialog appears only when a stub is attached and the caller requested it
        // through isShowProcess.
        if (updateBaseStub != null && isShowProcess) {
            updateBaseStub.showDownloadDialog();
        }
    }

    protected void deleteOldPackage() {
        // Only the final package is removed; a leftover temporary .download file is not touched
        // here.
        File file = new File(completeFilePath);
        if (!file.exists()) {
            return;
        }
        file.delete();
        Log.e(TAG, "deleteOldPackage " + completeFilePath);
    }

    public MyDownloadListener myDownloadListener = new MyDownloadListener() {
        @Override
        public void onProgress(int progress) {
            Log.d(TAG, "myDownloadListener onProgress " + progress);
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "myDownloadListener onSuccess !");
            // The task is removed before the file is checked, so the same URL can be queued again
            // by a later check.
            MyUpdateDownloadManager.getInstance().removeDownloadTask(newUrl);
            File temp = new File(tempCompleteFilePath);
            // If the temporary file is missing, neither startUpdate nor cancelUpdate is called.
            if (temp.exists()) {
                //MD5验证，如果正确则重命名文件
                String appfileMD5 = ActivityTool.MD5Sum(tempCompleteFilePath);
                // The checksum from MD5Sum must equal the uppercased server value. A null result
                // or any mismatch deletes the temporary file and cancels.
                if (appfileMD5 != null && appfileMD5.equals(fileMD5.toUpperCase())) {
                    // Only a verified file gets the final name, which is the name
                    // checkLatestDownloadApk and startUpdate look for.
                    temp.renameTo(new File(completeFilePath));
                    Log.e(TAG,"appfileMD5="+appfileMD5+";expectedMD5="+fileMD5);
                    startUpdate();
                } else {
                    temp.delete();//删除失败文件
                    Log.d(TAG, "MD5不相等，重新下载 ");
                    cancelUpdate();
                }
            }
        }

        @Override
        public void onFailed() {
            Log.d(TAG, "myDownloadListener onFailed !");
            MyUpdateDownloadManager.getInstance().removeDownloadTask(newUrl);
            cancelUpdate();
        }

        @Override
        public void onPaused() {
            // Pausing leaves the task registered, unlike failure and cancel, which remove it and
            // call cancelUpdate.
            Log.d(TAG, "myDownloadListener onPaused !");
        }

        @Override
        public void onCanceled() {
            Log.d(TAG, "myDownloadListener onCanceled !");
            MyUpdateDownloadManager.getInstance().removeDownloadTask(newUrl);
            cancelUpdate();
        }
    };
}
