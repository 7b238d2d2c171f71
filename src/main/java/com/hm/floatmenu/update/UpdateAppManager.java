/*
 * Checks a remote JSON version manifest, compares its version code with the installed app's, and
 * downloads either the APK or a resource zip with OkDownload, checking each file against an MD5
 * from the manifest. A single shared instance, created by getInstance(stub), holds the current
 * UpdateBaseStub UI, the manifest values, the last download progress and an IDLE/DOWNLOADING
 * status, and it pushes progress, dialogs and dismissal to that stub. The expected order is
 * getInstance(stub), then getUpdateMsg, whose CheckVersionTask fills update_versionCode,
 * update_md5, resource_md5 and apk_path, then startDownload or startDownloadResource. Results
 * reach the caller through OnGetUpdateInfoListener. A verified APK saves its version code in
 * SharedPreferences, installApp hands the file to the package installer, and UnzipResource
 * extracts the zip under the external storage root.
 */
package com.hm.floatmenu.update;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.hm.floatmenu.HmApplication;
import com.hm.floatmenu.R;
import com.hm.floatmenu.tools.CommandExecution;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.qnq.permission.PermissionEverywhere;
import com.qnq.permission.PermissionResponse;
import com.qnq.permission.PermissionResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务端获取版本信息(json文件)，并对其进行下载更新
 */
public class UpdateAppManager {
    /**
     * Values of status: startDownload and startDownloadResource set DOWNLOADING, and a task ending
     * with COMPLETED or ERROR sets IDLE again.
     */
    public static final int IDLE = 0;
    public static final int DOWNLOADING = 1;

    /**
     * Goes through the static getInstance(), so getInstance(stub) must already have run. The
     * downloading callback fires after startDownload returns in every case, including the case
     * where startDownload has already reported onDownLoadComplete for a file that was verified
     * earlier.
     */
    public void startDownloadApk() {
        getInstance().startDownload(listener_apkck);

        if (listener_apkck != null)
            listener_apkck.onDownLoadingListener();
    }

    /**
     * Builds both download tasks and their listeners from the current apk_path and resource_path,
     * so it runs again whenever setVersionType or getVersionType changes those paths. The
     * anonymous listeners capture the listener_apkck parameter, not the field, so a new callback
     * only takes effect after a rebuild. downFile rebuilds the APK task each time, so from here on
     * mainly the resource pair stays in use, along with the APK task that startDownload queries
     * for its status.
     */
    private void initFileDownloader(final Context context, final OnGetUpdateInfoListener listener_apkck) {
        Log.i(TAG, "url=" + apk_path);
        Util.enableConsoleLog();
        // Uses the same directory and file name as initApkDownloadTask, so OkDownload's status
        // lookup in startDownload and the MD5 check on FILE_NAME both refer to the same file on
        // disk.
        task = new DownloadTask.Builder(apk_path, new File(FILE_PATH))
                .setFilename(apk_name)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(4000)
                // do re-download even if the task has already been
                // completed in the past.
                .setPassIfAlreadyCompleted(false)
                .build();

        // build listener
        listener = new DownloadListener4WithSpeed() {
            // Total size saved in infoReady and read in progress to report the maximum, because
            // progress itself only receives the current offset.
            private long totalLength;

            @Override
            public void taskStart(DownloadTask task) {
                Log.e(TAG, "taskStart url="+task.getUrl());
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info,
                                  boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                Log.e(TAG, "infoReady");
                totalLength = info.getTotalLength();
            }

            @Override
            public void connectStart(DownloadTask task, int blockIndex,
                                     Map<String, List<String>> requestHeaderFields) {

                Log.e(TAG, "connectStart");
            }

            @Override
            public void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                                   Map<String, List<String>> responseHeaderFields) {
                Log.e(TAG, "connectEnd");
            }

            @Override
            public void progressBlock(DownloadTask task, int blockIndex,
                                      long currentBlockOffset, SpeedCalculator blockSpeed) {
                Log.e(TAG, "progressBlock");
            }

            @Override
            public void progress(DownloadTask task, long currentOffset,
                                 SpeedCalculator taskSpeed) {
                Log.e(TAG, "progress");
                // Both values are narrowed to int for the stub, so byte counts above
                // Integer.MAX_VALUE wrap. They are also stored in fields so getInstance can replay
                // them to a newly attached stub.
                progress = (int) currentOffset;
                max = (int) totalLength;
                if (stub != null)
                    stub.setDownLoadProgress(progress);
                if (stub != null)
                    stub.setDownLoadMax(max);
                Log.e(TAG, "文件下载进度：" + progress + ";文件总大小：" + max);
            }

            @Override
            public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info,
                                 SpeedCalculator blockSpeed) {
                Log.e(TAG, "blockEnd");
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause,
                                Exception realCause, SpeedCalculator taskSpeed) {
                Log.e(TAG, "taskEnd" + cause);

                // downFile and downResourceFile only enqueue while the tag is null, so clearing it
                // here allows the next start to enqueue again.
                task.setTag(null);
                // Status drops to IDLE before the MD5 check, so a mismatch leaves the manager idle
                // and the user has to start again from the dialog that is shown.
                if (cause == EndCause.COMPLETED) {
                    INSTANCE.setStatus(IDLE);
                    //校验md5
                    String appfileMD5 = MD5Sum(FILE_NAME);
                    Log.e(TAG, "tmp appfileMD5=" + appfileMD5);
                    Log.e(TAG, "update_md5=" + update_md5.toUpperCase());
                    // MD5Sum returns 32 upper-case characters or null, and the expected value is
                    // upper-cased here, so the case used in the manifest does not matter. A null
                    // result counts as a mismatch.
                    if (appfileMD5 == null || !appfileMD5.equals(update_md5.toUpperCase())) {
                        //md5不对，重新从头下载
                        Log.d(TAG, "MD5不相等，重新下载 ");
                        if (stub != null) {
                            Toast.makeText(stub.getActivity(), "本地文件验证出错，请重新下载！", Toast.LENGTH_SHORT).show();
                            stub.showDownloadDialog();
                        }
                        //删除目录已下载文件
                        File appfile = new File(FILE_NAME);
                        if (appfile.exists())
                            appfile.delete();
                        OkDownload.with().breakpointStore().remove(task.getId());
                    } else {
                        //md5相等，更新本地缓存的版本号
                        Log.e(TAG, "appfileMD5=" + appfileMD5 + ";expectedMD5=" + update_md5);
                        // Saves the verified version code under the same preference file and key
                        // that getUpdateMsg reads at startup.
                        SharedPreferences.Editor sharedata = INSTANCE.
                                application.getSharedPreferences(ServerVersionTag_SP, Context.MODE_PRIVATE).edit();
                        sharedata.putInt(ServerVersionKey_SP, update_versionCode);
                        sharedata.commit();
                        Log.d(TAG, "sp: write update_versionCode = " + update_versionCode);
                        if (listener_apkck != null)
                            listener_apkck.onDownLoadComplete();
                    }
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause == EndCause.SAME_TASK_BUSY) {
                    task.setTag("mark-task-started");
                } else if (cause == EndCause.ERROR) {
                    INSTANCE.setStatus(IDLE);
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause != EndCause.CANCELED) {
                    downFile();
                }
            }
        };

        //资源包下载
        resource_task = new DownloadTask.Builder(resource_path, new File(FILE_PATH))
                .setFilename(local_resource_name)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(4000)
                // do re-download even if the task has already been
                // completed in the past.
                .setPassIfAlreadyCompleted(false)
                .build();
        // Mirrors the APK listener but checks RESOURCE_FILE_NAME against resource_md5, writes no
        // version code on success and retries through downResourceFile.
        resource_listener = new DownloadListener4WithSpeed() {
            private long totalLength;

            @Override
            public void taskStart(DownloadTask task) {
                Log.e(TAG, "taskStart url="+task.getUrl());
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info,
                                  boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                Log.e(TAG, "infoReady");
                totalLength = info.getTotalLength();
            }

            @Override
            public void connectStart(DownloadTask task, int blockIndex,
                                     Map<String, List<String>> requestHeaderFields) {

                Log.e(TAG, "connectStart");
            }

            @Override
            public void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                                   Map<String, List<String>> responseHeaderFields) {
                Log.e(TAG, "connectEnd");
            }

            @Override
            public void progressBlock(DownloadTask task, int blockIndex,
                                      long currentBlockOffset, SpeedCalculator blockSpeed) {
                Log.e(TAG, "progressBlock");
            }

            @Override
            public void progress(DownloadTask task, long currentOffset,
                                 SpeedCalculator taskSpeed) {
                Log.e(TAG, "progress");
                progress = (int) currentOffset;
                max = (int) totalLength;
                if (stub != null)
                    stub.setDownLoadProgress(progress);
                if (stub != null)
                    stub.setDownLoadMax(max);
                Log.e(TAG, "文件下载进度：" + progress + ";文件总大小：" + max);
            }

            @Override
            public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info,
                                 SpeedCalculator blockSpeed) {
                Log.e(TAG, "blockEnd");
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause,
                                Exception realCause, SpeedCalculator taskSpeed) {
                Log.e(TAG, "taskEnd" + cause);

                task.setTag(null);
                if (cause == EndCause.COMPLETED) {
                    INSTANCE.setStatus(IDLE);
                    //校验md5
                    String resource_fileMD5 = MD5Sum(RESOURCE_FILE_NAME);
                    Log.e(TAG, "tmp resourcefileMD5=" + resource_fileMD5);
                    Log.e(TAG, "resource_md5=" + resource_md5.toUpperCase());
                    if (resource_fileMD5 == null || !resource_fileMD5.equals(resource_md5.toUpperCase())) {
                        //md5不对，重新从头下载
                        Log.d(TAG, "MD5不相等，重新下载 ;expectedresource_md5=" + resource_md5);
                        if (stub != null) {
                            Toast.makeText(stub.getActivity(), "本地文件验证出错，请重新下载！", Toast.LENGTH_SHORT).show();
                            stub.showDownloadDialog();
                        }
                        //删除目录已下载文件
                        File resourcefile = new File(RESOURCE_FILE_NAME);
                        if (resourcefile.exists())
                            resourcefile.delete();
                        OkDownload.with().breakpointStore().remove(task.getId());
                    } else {
                        Log.e(TAG, "resourcefileMD5=" + resource_fileMD5 + ";expectedresource_md5=" + resource_md5);
                        // Success goes to the listener passed to initFileDownloader. Extracting
                        // the zip is left to the caller through UnzipResource.
                        if (listener_apkck != null)
                            listener_apkck.onDownLoadComplete();

                    }
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause == EndCause.SAME_TASK_BUSY) {
                    task.setTag("mark-task-started");
                } else if (cause == EndCause.ERROR) {
                    INSTANCE.setStatus(IDLE);
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause != EndCause.CANCELED) {
                    downResourceFile();
                }
            }
        };
    }

    private static final String TAG = "ZHM";
    public final String ZHMTAG = "ZHM";

    /**
     * Read and written through INSTANCE by getStatus and setStatus, so the value is the same
     * whichever reference calls them.
     */
    private int status = IDLE;

    private DownloadTask task;
    private DownloadListener4WithSpeed listener;
    private DownloadTask resource_task;
    private DownloadListener4WithSpeed resource_listener;
    /**
     * Last reported byte offset and total length of whichever download ran most recently, since
     * both listeners write the same two fields.
     */
    private int progress;
    private int max;

    /**
     * SharedPreferences file name and key for the version code of the last verified APK.
     */
    private String ServerVersionTag_SP = "SERVER_VERSION";
    private String ServerVersionKey_SP = "VERSION";

    /**
     * Starting value only: setVersionType and getVersionType replace it with the normal or test
     * manifest address.
     */
    private String version_path = "http://cdn.updates.example/vod/miss/ugui2dxa_ver_manager_test.json";
    public static final String normal_version_path = "http://cdn.updates.example/vod/miss/ugui2dxa_ver_manager_test.json";
    public static final String test_version_path = "http://cdn.updates.example/vod/1296_single/testdev/ugui2dxa_ver_manager.json";

    private static final String apk_name = "ugui2dxa.apk";
    /**
     * Replaced by setVersionType or getVersionType, and again by the apk_path field of the fetched
     * manifest.
     */
    private String apk_path = "http://cdn.updates.example/vod/miss/ugui2dxa.apk";
    public static final String test_version_apk_path = "http://cdn.updates.example/vod/1296_single/testdev/ugui2dx.apk";
    public static final String normal_version_apk_path = "http://cdn.updates.example/vod/miss/ugui2dxa.apk";


    public static final String test_resource_version_apk_path = "http://cdn.updates.example/vod/1296_single/testdev/ugui2dxa_resource.zip";
    public static final String resource_version_apk_path = "http://cdn.updates.example/vod/miss/ugui2dxa_resource.zip";
    private String resource_path = "http://cdn.updates.example/vod/miss/ugui2dxa_resource.zip";
    private String local_resource_name = "ugui2dxa_resource.zip";
    /**
     * Evaluated once when the class loads. The APK and the resource zip both go into this
     * directory.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() +
            "/AutoUpdate/";
    /**
     * Must equal the task directory plus apk_name, otherwise MD5 checks and installApp would read
     * a different file from the one downloaded.
     */
    private static final String FILE_NAME = FILE_PATH + apk_name;
    /**
     * Repeats the value of local_resource_name as a literal, so the two must be changed together.
     */
    private static final String RESOURCE_FILE_NAME = FILE_PATH + "ugui2dxa_resource.zip";
    private static final int INSTALL_TOKEN = 1;
    /**
     * Static, so setNewestVer writes one flag that every reference shares.
     */
    private static boolean isNewestVer = false;

    private static UpdateAppManager INSTANCE = null;

    private UpdateBaseStub stub;
    private Application application;
    private String update_describe;
    public int update_versionCode;
    private String update_md5;
    public String resource_md5;
    private OnGetUpdateInfoListener listener_apkck;

    /**
     * Only getInstance(stub) calls this. The stub must be non-null because its activity is used
     * right away to ask for storage permission, and that request is not awaited.
     */
    private UpdateAppManager(UpdateBaseStub stub) {
        this.stub = stub;
        isGrantExternalRW(stub.getActivity());
    }

    public UpdateBaseStub getStub() {
        return stub;
    }

    public void setVersionType(int type){
        // Without a stub nothing is saved and the paths stay unchanged.
        if(stub == null) return;

        Context context = stub.getActivity();
        HMSharedPrefs.get(context).UpdateVersionType(type);

        // Only VERSION_TYPE_NORMAL selects the normal addresses. Any other value saves the type
        // and switches to the test addresses, after which the tasks are rebuilt for the new paths.
        if(type == HMSharedPrefs.VERSION_TYPE_NORMAL){
            version_path = normal_version_path;
            apk_path = normal_version_apk_path;
            resource_path = resource_version_apk_path;

        }
        else{
            version_path = test_version_path;
            apk_path = test_version_apk_path;
            resource_path = test_resource_version_apk_path;
        }
        initFileDownloader(context, listener_apkck);
    }

    public int getVersionType(){
        // Besides returning the saved type, this resets all three paths and rebuilds the tasks,
        // which throws away any apk_path taken from a fetched manifest.
        if(stub != null) {
            Context context = stub.getActivity();
            int type = HMSharedPrefs.get(context).getVersionType();
            // Here only VERSION_TYPE_TEST selects the test addresses, and any other saved value
            // counts as normal, the opposite default to setVersionType.
            if (type == HMSharedPrefs.VERSION_TYPE_TEST) {
                version_path = test_version_path;
                apk_path = test_version_apk_path;
                resource_path = test_resource_version_apk_path;
            } else {
                version_path = normal_version_path;
                apk_path = normal_version_apk_path;
                resource_path = resource_version_apk_path;
            }
            initFileDownloader(context, listener_apkck);

            return type;
        }

        // Without a stub the paths are left as they are and normal is reported.
        return HMSharedPrefs.VERSION_TYPE_NORMAL;
    }

    //打开未知应用安装权限
    public static void openNonMarketAppsPerm(Context context) {
        // Below API 17 the flag is in Settings.Secure, and from API 17 on in Settings.Global. It
        // is written only when it reads 0, and a missing value also counts as 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int flag = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            if (flag == 0) {
                Settings.Secure.putInt(context.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            }
        } else {
            int flag = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.INSTALL_NON_MARKET_APPS, 0);
            if (flag == 0) {
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.INSTALL_NON_MARKET_APPS, 1);
            }
        }
    }

    //关闭未知应用安装权限
    public static void closeNonMarketAppsPerm(Context context) {
        // Mirror of openNonMarketAppsPerm. A missing value reads as 1 here, so it is written as 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int flag = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            if (flag == 1) {
                Settings.Secure.putInt(context.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            }
        } else {
            int flag = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.INSTALL_NON_MARKET_APPS, 1);
            if (flag == 1) {
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.INSTALL_NON_MARKET_APPS, 0);
            }
        }
    }

    public static UpdateAppManager getInstance(UpdateBaseStub stub) {
        // The instance is created once, and the application comes from
        // HmApplication.mHmApplication, which getUpdateMsg and the APK listener need for
        // preferences.
        if (INSTANCE == null) {
            INSTANCE = new UpdateAppManager(stub);
            INSTANCE.application = HmApplication.mHmApplication;
        }

        // A later call with a different stub rebinds the shared instance to it. The stub must be
        // non-null because the checks below call into it.
        if (stub != INSTANCE.stub)
            INSTANCE.stub = stub;
        // Replays the saved progress to a new stub whose dialog is already showing during a
        // download, so the bar does not start from empty.
        if (INSTANCE.getStatus() == DOWNLOADING && INSTANCE.stub.getDownloadDialog().isShowing()) {
            INSTANCE.stub.setDownLoadProgress(INSTANCE.progress);
            INSTANCE.stub.setDownLoadMax(INSTANCE.max);
        }
        if (INSTANCE.getStatus() == IDLE)
            INSTANCE.stub.dismissProgress();
        return INSTANCE;
    }

    /**
     * Returns null until getInstance(stub) has run at least once.
     */
    public static UpdateAppManager getInstance() {
        return INSTANCE;
    }

    public boolean getNewestVer() {
        return isNewestVer;

    }

    public String getUpdate_describe() {
        return update_describe;
    }


    /**
     * Writes to INSTANCE, not to this, so it also works on the shared instance when called through
     * another reference.
     */
    public void setUpdateAppBaseStub(UpdateBaseStub stub) {
        INSTANCE.stub = stub;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setNewestVer(boolean isNewestVer) {
        this.isNewestVer = isNewestVer;
    }

    // 获取当前客户端版本信息
    public int getCurrentVersion() {
        // Returns 0 without a stub or when the package lookup fails, so any manifest version above
        // 0 then counts as newer in onPostExecute.
        if (stub == null)
            return 0;
        try {
            PackageInfo info = stub.getActivity().getPackageManager().getPackageInfo(
                    stub.getActivity().getPackageName(), 0);
            Log.e(TAG, "当前版本名和版本号" + info.versionName + "--" + info.versionCode);

            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "获取当前版本号出错");
            return 0;
        }
    }

    public int getStatus() {
        return INSTANCE.status;
    }

    public void setStatus(int status) {
        INSTANCE.status = status;
    }

    /**
     * Start download.
     */
    public void startDownload(final OnGetUpdateInfoListener listener) {
        // Four cases: no file means a fresh download from 0; a file OkDownload does not report
        // COMPLETED means resuming through downFile; COMPLETED with a matching MD5 means IDLE and
        // onDownLoadComplete without using the network; COMPLETED with a mismatch means delete and
        // restart. update_md5 must already be filled in by the manifest, and task by
        // initFileDownloader.
        INSTANCE.setStatus(DOWNLOADING);
        Log.d(TAG, ".....1....");

        File file = new File(FILE_NAME);
        Log.d(TAG, ".....2....");
        if (file.exists()) {
            Log.d(TAG, ".....3....");
            // Asks OkDownload about the task built by the last initFileDownloader or
            // initApkDownloadTask, which share directory and file name.
            StatusUtil.Status status = StatusUtil.getStatus(task);
            Log.d(TAG, ".....4....");
            if (status == StatusUtil.Status.COMPLETED) {
                Log.d(TAG, ".....5....");
                String appfileMD5 = MD5Sum(FILE_NAME);
                Log.e(TAG, "update_versionCode=" + update_md5);
                Log.e(TAG, "resource_md5=" + resource_md5);
                Log.e(TAG, "status=" + appfileMD5);
                // For example, a file hashing to the manifest's md5 in any case matches after
                // upper-casing, while a null or shorter command output fails and leads to the
                // restart path.
                if (appfileMD5 == null || !appfileMD5.equals(update_md5.toUpperCase())) {
                    //md5不对，重新从头下载
                    progress = 0;
                    max = 0;
                    //删除目录已下载文件，再以重新下载的方式处理
                    if (file.exists())
                        file.delete();
                    OkDownload.with().breakpointStore().remove(task.getId());
                    downFile();
                    Log.i(TAG, "重新下载");
                } else {
                    INSTANCE.setStatus(IDLE);
                    if (listener != null)
                        listener.onDownLoadComplete();
                }
            } else {
                downFile();
                Log.i(TAG, "start dev");
            }
        } else {
            progress = 0;
            max = 0;
            downFile();
            Log.i(TAG, "createAndStart");
        }
    }

    /**
     * Start download.
     */
    public void startDownloadResource(final OnGetUpdateInfoListener listener) {
        // Mirrors startDownload for the resource zip, but also calls onDownLoadingListener on each
        // path that starts a download.
        INSTANCE.setStatus(DOWNLOADING);

        Log.d(TAG, "startDownloadResource..1.");
        File file = new File(RESOURCE_FILE_NAME);
        if (file.exists()) {
            StatusUtil.Status status = StatusUtil.getStatus(resource_task);
            Log.d(TAG, "startDownloadResource..2.");
            if (status == StatusUtil.Status.COMPLETED) {
                Log.d(TAG, "startDownloadResource..3.");
                // This local shadows the field: the local is the hash computed from the file, and
                // this.resource_md5 is the manifest value it is compared with.
                String resource_md5 = MD5Sum(RESOURCE_FILE_NAME);
                Log.e(TAG, "resource_md5=" + this.resource_md5);
                if (resource_md5 == null || !resource_md5.equals(this.resource_md5.toUpperCase())) {
                    //md5不对，重新从头下载
                    progress = 0;
                    max = 0;
                    Log.d(TAG, "startDownloadResource..5.");
                    //删除目录已下载文件，再以重新下载的方式处理
                    if (file.exists())
                        file.delete();
                    // Clearing the breakpoint with the file keeps downResourceFile from resuming
                    // at the old offset.
                    OkDownload.with().breakpointStore().remove(resource_task.getId());
                    downResourceFile();
                    Log.i(TAG, "重新下载");
                    Log.d(TAG, "startDownloadResource..6. 重新下载");
                    if (listener != null)
                        listener.onDownLoadingListener();
                    Log.d(TAG, "startDownloadResource..7. after listener.onDownLoadingListener()");
                } else {
                    Log.d(TAG, "startDownloadResource..4.");
                    INSTANCE.setStatus(IDLE);
                    if (listener != null)
                        listener.onDownLoadComplete();
                    Log.d(TAG, "startDownloadResource..5    after .listener.onDownLoadComplete");
                }
            } else {
                downResourceFile();
                if (listener != null)
                    listener.onDownLoadingListener();
                Log.d(TAG, "startDownloadResource..8. start");
                Log.d(TAG, "startDownloadResource..8. after listener.onDownLoadingListener");
            }
        } else {
            progress = 0;
            max = 0;
            downResourceFile();
            Log.i(TAG, "createAndStart");
            Log.d(TAG, "startDownloadResource..9. createAndStart");
            if (listener != null)
                listener.onDownLoadingListener();
            Log.d(TAG, "startDownloadResource..9. after  listener.onDownLoadingListener()");

        }
    }

    /**
     * Same APK task and listener as in initFileDownloader. downFile calls it each time, so the
     * task always uses the apk_path current at that moment, including one set by the manifest.
     */
    private void initApkDownloadTask(final OnGetUpdateInfoListener listener_apkck) {
        task = new DownloadTask.Builder(apk_path, new File(FILE_PATH))
                .setFilename(apk_name)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(4000)
                // do re-download even if the task has already been
                // completed in the past.
                .setPassIfAlreadyCompleted(false)
                .build();

        // build listener
        listener = new DownloadListener4WithSpeed() {
            private long totalLength;

            @Override
            public void taskStart(DownloadTask task) {
                Log.e(TAG, "taskStart url="+task.getUrl());
            }

            @Override
            public void infoReady(DownloadTask task, BreakpointInfo info,
                                  boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                Log.e(TAG, "infoReady");
                totalLength = info.getTotalLength();
            }

            @Override
            public void connectStart(DownloadTask task, int blockIndex,
                                     Map<String, List<String>> requestHeaderFields) {

                Log.e(TAG, "connectStart");
            }

            @Override
            public void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                                   Map<String, List<String>> responseHeaderFields) {
                Log.e(TAG, "connectEnd");
            }

            @Override
            public void progressBlock(DownloadTask task, int blockIndex,
                                      long currentBlockOffset, SpeedCalculator blockSpeed) {
                Log.e(TAG, "progressBlock");
            }

            @Override
            public void progress(DownloadTask task, long currentOffset,
                                 SpeedCalculator taskSpeed) {
                Log.e(TAG, "progress");
                progress = (int) currentOffset;
                max = (int) totalLength;
                if (stub != null)
                    stub.setDownLoadProgress(progress);
                if (stub != null)
                    stub.setDownLoadMax(max);
                Log.e(TAG, "文件下载进度：" + progress + ";文件总大小：" + max);
            }

            @Override
            public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info,
                                 SpeedCalculator blockSpeed) {
                Log.e(TAG, "blockEnd");
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause,
                                Exception realCause, SpeedCalculator taskSpeed) {
                Log.e(TAG, "taskEnd" + cause);

                task.setTag(null);
                if (cause == EndCause.COMPLETED) {
                    INSTANCE.setStatus(IDLE);
                    //校验md5
                    String appfileMD5 = MD5Sum(FILE_NAME);
                    Log.e(TAG, "tmp appfileMD5=" + appfileMD5);
                    Log.e(TAG, "update_md5=" + update_md5.toUpperCase());
                    if (appfileMD5 == null || !appfileMD5.equals(update_md5.toUpperCase())) {
                        //md5不对，重新从头下载
                        Log.d(TAG, "MD5不相等，重新下载 ");
                        if (stub != null) {
                            Toast.makeText(stub.getActivity(), "本地文件验证出错，请重新下载！", Toast.LENGTH_SHORT).show();
                            stub.showDownloadDialog();
                        }
                        //删除目录已下载文件
                        File appfile = new File(FILE_NAME);
                        if (appfile.exists())
                            appfile.delete();
                        OkDownload.with().breakpointStore().remove(task.getId());
                    } else {
                        //md5相等，更新本地缓存的版本号
                        Log.e(TAG, "appfileMD5=" + appfileMD5 + ";expectedMD5=" + update_md5);
                        SharedPreferences.Editor sharedata = INSTANCE.
                                application.getSharedPreferences(ServerVersionTag_SP, Context.MODE_PRIVATE).edit();
                        sharedata.putInt(ServerVersionKey_SP, update_versionCode);
                        sharedata.commit();
                        Log.d(TAG, "sp: write update_versionCode = " + update_versionCode);
                        if (listener_apkck != null)
                            listener_apkck.onDownLoadComplete();
                    }
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause == EndCause.SAME_TASK_BUSY) {
                    task.setTag("mark-task-started");
                } else if (cause == EndCause.ERROR) {
                    INSTANCE.setStatus(IDLE);
                    if (stub != null)
                        stub.dismissProgress();
                } else if (cause != EndCause.CANCELED) {
                    downFile();
                }
            }
        };
    }

    private void downFile() {
        // Rebuilds the task first, so the tag guard below applies to the newly built task object.
        initApkDownloadTask(listener_apkck);
        if (task.getTag() == null) {
            task.enqueue(listener);
        }
        task.setTag("mark-task-started");
    }

    private void downResourceFile() {
        // Reuses the resource task built in initFileDownloader. The tag keeps a second enqueue
        // away until taskEnd clears it.
        if (resource_task.getTag() == null) {
            resource_task.enqueue(resource_listener);
        }
        resource_task.setTag("mark-task-started");
    }

    /**
     * Stop download.
     */
    public void StopDownload() {
        // Makes sure the directory exists, deletes the partial APK and its breakpoint so a later
        // start begins at 0, and then cancels. Only the APK task is handled here.
        File file = new File(FILE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file_del = new File(FILE_NAME);
        if (file_del.exists())
            file_del.delete();
        if (task != null)
            OkDownload.with().breakpointStore().remove(task.getId());
        if (task != null)
            task.cancel();
    }


    /**
     * 获取最新apk地址、版本号、更新描述
     *
     * @param listener
     */
    public int getUpdateMsg(final OnGetUpdateInfoListener listener) {
        // Needs application, which only getInstance(stub) sets. The saved version code loaded here
        // is later replaced by the manifest value in onPostExecute.
        listener_apkck = listener;
        update_versionCode = application.getSharedPreferences(ServerVersionTag_SP, Context.MODE_PRIVATE).getInt(ServerVersionKey_SP, 0);
        // Always switches to the normal addresses and rebuilds the tasks, so the new listener is
        // captured and any saved test choice is overwritten.
        setVersionType(HMSharedPrefs.VERSION_TYPE_NORMAL);

        Log.d(TAG, "sp: Read update_versionCode = " + update_versionCode);
        Log.d(TAG, "sp: Read update_versionCode = " + update_versionCode);
        Log.d(TAG, "version_path is " + version_path);
        new CheckVersionTask(listener).execute(version_path);
        // Returns the status at the time of the call. The version check finishes later and reports
        // through the listener or the stub.
        return status;
    }

    /**
     * 安装新版本
     */
    public void installApp() {
        // Does nothing if the APK is missing, and starts no activity without a stub.
        File file = new File(FILE_NAME);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()),
                "application/vnd.android.package-archive");
        if (stub != null)
            stub.getActivity().startActivity(intent);
    }

    /**
     * Callbacks for the update flow: download finished and verified, download started, already on
     * the newest version, and manifest fetch or parse failed.
     */
    public interface OnGetUpdateInfoListener {
        public void onDownLoadComplete();

        public void onDownLoadingListener();

        public void onNewestListener();

        public void onConnectServerFailed();

    }

    // 异步消息处理 用于检测新版本更新信息
    class CheckVersionTask extends AsyncTask<String, Integer, String> {

        private OnGetUpdateInfoListener listener;
        /**
         * Return value that marks a ConnectException apart from other failures. onPostExecute
         * sends both to onConnectServerFailed.
         */
        private static final String Connect_failed = "error";

        public CheckVersionTask(OnGetUpdateInfoListener listener) {
            this.listener = listener;
        }

        /**
         * Runs off the UI thread with 8000 ms connect and read timeouts and decodes the body as
         * GBK. Any exception other than ConnectException, such as a timeout or an error while
         * reading the response, returns null.
         */
        protected String doInBackground(String... params) {
            synchronized (this) {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(params[0]);
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);

                    InputStream in = con.getInputStream();
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
                            in, "GBK"));

                    Log.e(TAG, "bufferReader读到的数据--" + bufferReader);

                    StringBuilder total = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them. That keeps JSON valid because newlines there are only whitespace.
                    while ((line = bufferReader.readLine()) != null) {
                        total.append(line);
                    }
                    return total.toString();
                } catch (ConnectException e) {
                    e.printStackTrace();
                    return Connect_failed;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }

        }

        /**
         * Runs on the UI thread. The body must be a JSON array whose first object has version,
         * versionName, md5, resource_md5 and apk_path, and version must be an integer string. A
         * missing key or a bad number is reported as a server failure.
         */
        protected void onPostExecute(final String result) {
            Log.e(TAG, "异步消息处理反馈--" + result);
            if (result == null) {
                if (listener != null)
                    listener.onConnectServerFailed();
                Log.d("ZZJ", "onPostExecute 1");
                return;
            } else if (result.equals(Connect_failed)) {
                if (listener != null)
                    listener.onConnectServerFailed();
                Log.d("ZZJ", "onPostExecute 2");
                return;
            }
            // 解析获取json文件信息
            try {
                JSONArray array = new JSONArray(result);
                JSONObject object = array.getJSONObject(0);
                update_versionCode = Integer.parseInt(object
                        .getString("version"));
                update_describe = object.getString("versionName");
                update_md5 = object.getString("md5");
                resource_md5 = object.getString("resource_md5");
                // The download address now comes from the manifest. downFile picks it up when it
                // rebuilds the APK task.
                apk_path = object.getString("apk_path");
                Log.d(TAG, "新版本号--" + update_versionCode);
                Log.d(TAG, "新版本描述--\n" + update_describe);
                Log.d(TAG, "新版本MD5--\n" + update_md5);
                Log.d(TAG, "资源MD5--\n" + resource_md5);
                Log.d(TAG, "资源apk_path--\n" + apk_path);
            } catch (JSONException | NumberFormatException e1) {
                e1.printStackTrace();
                if (listener != null)
                    listener.onConnectServerFailed();
                return;
            }

            // For example, a manifest version "12" against installed version code 11 shows the
            // notice dialog, while 12 or lower marks the app as newest.
            if (update_versionCode > getCurrentVersion()) {
                Log.e(TAG, "提示更新！");
                setNewestVer(false);
                if (stub != null) {
                    stub.showNoticeDialog();
                }
            } else {
                Log.e(TAG, "已是最新版本！");
                Log.e(TAG, "update_versionCode=" + update_versionCode);
                setNewestVer(true);
                if (listener != null)
                    listener.onNewestListener();
            }
        }
    }

    //app权限适配6.0


    public static boolean isGrantExternalRW(final Context activity) {

        // On API 23 and above without write permission, it asks for read and write storage through
        // PermissionEverywhere and returns false at once. The result is only shown as a toast.
        // Below API 23, or when permission is already granted, it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionEverywhere.getPermission(HmApplication.mHmApplication,
                    permissions,
                    999, //Request code
                    "Notification title", //Permission rational title
                    "This app needs a write permission", //Permission rational message
                    R.mipmap.ic_launcher) //Icon
                    .enqueue(new PermissionResultCallback() {
                        @Override
                        public void onComplete(PermissionResponse response) {
                            Toast.makeText(activity, "is Granted " + response.isGranted(), Toast.LENGTH_SHORT).show();
                        }
                    });

            return false;
        }

        return true;
    }

    /**
     * Runs the external md5 command and falls back to md5sum only if starting md5 throws
     * IOException. It returns null if neither command can start or the output cannot be read. A
     * non-zero exit is only logged, and the output is still parsed.
     */
    public static String MD5Sum(String fileName) {
        String md5FileName = null;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // 获取md5sum执行后的进程
            process = runtime.exec("md5 " + fileName);
        } catch (IOException e) {
            try {
                process = runtime.exec("md5sum " + fileName);
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
        }

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferReader = new BufferedReader(inputStreamReader);
        String line = "";
        StringBuilder sb = new StringBuilder(line);
        try {
            while ((line = bufferReader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            // 进程执行失败时记录退出值
            if (process.waitFor() != 0) {
                Log.i(TAG, "exit value = " + process.exitValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            process.destroy();
        }
        String outStr = sb.toString();
        // md5sum执行后的返回值是md5值+该文件绝对路径名
        if (outStr.length() >= 32) {
            // The output begins with the 32 hex digits followed by the path, so the first 32
            // characters upper-cased are the hash. Output shorter than 32 characters leaves null.
            md5FileName = outStr.substring(0, 32).toUpperCase();
        } // 通过substring提取出md5字符串
        Log.i(TAG, "fileMD5 = " + md5FileName);
        return md5FileName;
    }

    public void UnzipResource() throws Exception {
        // Extracts into the external storage root after deleting the previous ugui2dxa_resource
        // directory. File entries need their parent directory to exist already, which holds when
        // the zip lists directory entries before their files.
        String ZipPath = RESOURCE_FILE_NAME;
        String dir = "" + Environment.getExternalStorageDirectory();
        Log.i(TAG, "Environment.getExternalStorageDirectory():" + Environment.getExternalStorageDirectory());
        ActivityTool.deleteDir(Environment.getExternalStorageDirectory() + "/ugui2dxa_resource");

        ZipInputStream inZip = new ZipInputStream(new FileInputStream(ZipPath));
        ZipEntry zipEntry;
        String szName = "";
        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {

                    Log.i(TAG, szName + "isDirectory");
                    //获得文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveZipEntry(dir, szName);
                    Log.i(TAG, "...................PATH......>>>>>>>>>>>>>>");
                    boolean isCreated = folder.mkdirs();//创建目录
                    Log.i(TAG, dir + File.separator + szName + " " + isCreated);
                    // Permissions are opened recursively for each directory that is created, by
                    // running a shell command through CommandExecution.
                    CommandExecution.execCommand("chmod -R 777 " + dir + File.separator + szName, false);
                } else {
                    Log.i(TAG, szName + "notDirectory");
                    File file = resolveZipEntry(dir, szName);
                    // The file is created or truncated, then the current entry's bytes are copied
                    // in 1024-byte chunks until the entry ends and read returns -1.
                    file.createNewFile();
                    // 获取文件的输出流
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    }
                    Log.i(TAG, "...................FILE......>>>>>>>>>>>>>>");
                }
            }
        } finally {
            // Closes the zip stream, and with it the file stream, even when an entry fails, for
            // example on a path outside dir.
            inZip.close();
        }
    }

    /**
     * Resolves an entry name against dir and throws IOException if the canonical result falls
     * outside dir, which stops extraction. For example, with dir "/base", "x/y" gives "/base/x/y"
     * and is accepted, while "../y" gives "/y" and is rejected.
     */
    private static File resolveZipEntry(String dir, String name) throws IOException {
        File target = new File(dir + File.separator + name);
        String basePath = new File(dir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Checking for the separator after basePath keeps a sibling such as "/baseX" from passing
        // as inside "/base".
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }



}
