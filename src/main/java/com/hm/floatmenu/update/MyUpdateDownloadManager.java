package com.hm.floatmenu.update;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import com.hm.floatmenu.HmApplication;
import com.hm.floatmenu.R;
import com.qnq.permission.PermissionEverywhere;
import com.qnq.permission.PermissionResponse;
import com.qnq.permission.PermissionResultCallback;

import java.util.Map;

/**
 * 功能：多任务同时下载（每个下载地址加载带请求tag）取消下载，任务同列表模式区分不同的用户使用
 */
public class MyUpdateDownloadManager {

	/**
	 * Singleton registry of download tasks keyed by their url.
	 */
	private static final String TAG = "UpdateDownloadManager";

	private UpdateBaseStub stub;

	private static class SingletonHolder {
		private static final MyUpdateDownloadManager sInstance = new MyUpdateDownloadManager();
	}
	private MyUpdateDownloadManager() {
		// Requests storage permission when the singleton is first created; the result is not
		// awaited.
		isGrantExternalRW();
	}
	public static MyUpdateDownloadManager getInstance() {
		return SingletonHolder.sInstance;
	}
	public static MyUpdateDownloadManager getInstance(Context context) {
		return SingletonHolder.sInstance;
	}


	public static void openNonMarketAppsPerm(Context context) {
		int value = 0;
		// Before API 17 the setting is written through Settings.Secure, later through
		// Settings.Global; both need system-level write access.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			value = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
			if(value ==0){
				Settings.Secure.putInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1); //0关闭，1打开
			}
		}else{
			value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
			if (value == 0) {
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1); //0关闭，1打开
			}
		}
	}

	public static void closeNonMarketAppsPerm(Context context) {
		int value = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Default 1 means a missing setting is treated as enabled and gets switched off.
			value = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
			if(value ==1){
				Settings.Secure.putInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0); //0关闭，1打开
			}
		}else{
			value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
			if(value ==1){
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0); //0关闭，1打开
			}
		}
	}

	/**
	 * 功能：6.0+手机动态授权存储卡读取，存储权限操作
	 */
	public static boolean isGrantExternalRW() {
		// Below Android 6.0 permissions are granted at install, so true is returned directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& HmApplication.myApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionEverywhere.getPermission(HmApplication.mHmApplication,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE }, 999,
							"Notification title", "This app needs a write permission",
							R.mipmap.ic_launcher)
					.enqueue(new PermissionResultCallback() {
				@Override
				public void onComplete(PermissionResponse permissionResponse) {
				}
			});
			// False only means the request was queued; the grant may arrive later.
			return false;
		}
		return true;
	}

	private Map<String, MyDownloadTask> mAllDownloadTaskList = new ArrayMap<>();
	public boolean isHasDownloadTask(String downUrl) {
		// Returns true when the url is NOT registered, despite the name.
		return !mAllDownloadTaskList.containsKey(downUrl);
	}
	/**
	 * 功能：添加下载任务（不启动下载）
	 * 参数：url 下载地址，directory 保存目录，fileName 文件名
	 * 返回值：int(已在下载列表中返回-1，否则返回1）
	 */
	public int addDownloadTask(String url, String directory, String fileName) {
		// All list access locks on the class object, so add, start, cancel and remove are
		// serialized.
		synchronized (MyUpdateDownloadManager.class) {
			Log.d(TAG,"addDownloadTask ...... " + url);
			// One task per url; a second add returns -1 and keeps the existing task.
			if (mAllDownloadTaskList.containsKey(url)) {
				Log.d(TAG,"the file is downloading ......");
				return -1;
			}
			Log.d(TAG,"addDownloadTask ...... 1");
			MyDownloadTask downloadTask = null;
			try {
				downloadTask = new MyDownloadTask(url,directory,fileName);
				Log.d(TAG,"addDownloadTask ...... 2");
				mAllDownloadTaskList.put(url, downloadTask);
			} catch (Exception e) {
				Log.d(TAG,"addDownloadTask Exception:" + e.getMessage());
			}
			return 1;
		}
	}

	/**
	 * 开始下载任务
	 *
	 * @param fileKey
	 * @param myDownloadListener
	 * @param onlyIfNotStarted
	 *            为true时仅在任务未启动过时启动
	 * @return 是否启动了下载
	 */
	public boolean startDownloadTask(String fileKey, final MyDownloadListener myDownloadListener, boolean onlyIfNotStarted) {
		Log.d(TAG,"startDownloadTask ...... " + fileKey );

		synchronized (MyUpdateDownloadManager.class) {
			if (!mAllDownloadTaskList.containsKey(fileKey)) {
				Log.d(TAG, "startDownloadTask mAllDownloadTaskList not contains the specified filePath:" + fileKey);
				return false;
			}
			MyDownloadTask downloadTask = mAllDownloadTaskList.get(fileKey);
			if (downloadTask == null) {
				return false;
			} else if (onlyIfNotStarted && downloadTask.getTag() != null) {
				return false;
			} else if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return false;
			}
			if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				// A finished task cannot run again, so the same download starts as a new task.
				downloadTask = downloadTask.copy();
				mAllDownloadTaskList.put(fileKey, downloadTask);
			}
			downloadTask.setTag(fileKey);
			downloadTask.start(myDownloadListener);
			Log.d(TAG,"startDownloadTask ...... " + fileKey +" enqueue!!!");
			return true;
		}
	}
	/**
	 * 功能：取消下载列表里指定的下载任务
	 * 参数：filePath为下载任务的key
	 * 返回值：boolean(返回true，已取消下载，false未找到下载任务）
	 */
	public boolean cancelDownloadTask(String filePath) {
		Log.d(TAG,"cancelDownloadTask ...... " + filePath );

		synchronized (MyUpdateDownloadManager.class) {
			if (!mAllDownloadTaskList.containsKey(filePath)) {
				Log.d(TAG,"startDownloadTask not contains the specified filePath:" + filePath );
				return false;
			}
			MyDownloadTask downloadTask = mAllDownloadTaskList.get(filePath);
			if (downloadTask != null) {
				// Only sets the flag; the running task stops at its next chunk and deletes its
				// partial file.
				downloadTask.cancelDownload();
				Log.d(TAG,"cancelDownloadTask ...... " + filePath +" done!!!");
				return true;
			}
			return false;
		}
	}
	/**
	 * 功能：取消并从下载列表里删除指定的下载任务
	 * 参数：filePath为下载任务的key
	 * 返回值：boolean(总是返回false）
	 */
	public boolean removeDownloadTask(String filePath) {
		Log.d(TAG,"removeDownloadTask ...... " + filePath );

		synchronized (MyUpdateDownloadManager.class) {
			if (!mAllDownloadTaskList.containsKey(filePath)) {
				Log.d(TAG,"removeDownloadTask not contains the specified filePath:" + filePath );
				return false;
			}
			MyDownloadTask downloadTask = mAllDownloadTaskList.get(filePath);
			if (downloadTask != null) {
				// The task is cancelled before removal so a running download does not keep
				// writing.
				downloadTask.cancelDownload();
			}

			mAllDownloadTaskList.remove(filePath);
			Log.d(TAG,"removeDownloadTask ...... " + filePath +" done!!!");
			// Returns false even after a successful removal.
			return false;
		}
	}


}
