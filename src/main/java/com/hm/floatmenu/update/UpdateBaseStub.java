/*
 * Builds and shows the update dialogs: a notice asking to download, an install prompt, a "latest
 * version" notice that closes itself, and a horizontal progress dialog. When an
 * UpdateDialogListener is set, button clicks go to it. Otherwise they call the UpdateAppManager
 * singleton directly and move its status between IDLE and DOWNLOADING. The Context constructor
 * builds only the latest-version dialog, while the Activity constructor and initDialog build the
 * rest, so the other show methods need initDialog to have run first. Each dialog's window gets
 * navigation-bar hiding flags when initDialog builds it.
 */
package com.hm.floatmenu.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class UpdateBaseStub {
    /**
     * All texts are static except noticeDialogTitle. Because processDialogTitle is static, the
     * version text that initDialog writes into it is shared by every instance.
     */
    private static String dialogNegative = "下次再说";

    private String noticeDialogTitle = "检测到新版本！";
    private static String noticeDialogPositive = "下载";

    private static String installDialogTitle = "检测到最新版本已下载！现在升级?";
    private static String installDialogPositive = "升级";

    private static String newestDialogTitle = "当前已是最新版本！";
    private static String newestDialogPositive = "确定";

    private static String processDialogTitle = "正在下载...升级包较大，请一定耐心等待！";
    private static String processDialogPositive = "重新下载";
    private static String processDialogNegative = "后台下载";


    private AlertDialog noticeDialog;
    private AlertDialog installDialog;
    private AlertDialog newestDialog;

    /**
     * Null when the Activity constructor is used, so every button then routes to UpdateAppManager
     * instead.
     */
    private UpdateDialogListener mUpdateDialogListener;

    private Context activity;

    private ProgressDialog progressDialog;

    private AlertDialog installApkDialog;

    public UpdateBaseStub(Context activity, UpdateDialogListener updateListener) {
        mUpdateDialogListener = updateListener;
        this.activity = activity;
        // Only this dialog is built here; noticeDialog, installDialog and progressDialog stay null
        // until initDialog is called.
        newestDialog = new AlertDialog.Builder(activity)
                .setTitle(newestDialogTitle)
                .setPositiveButton(newestDialogPositive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing calls switchScreenTouch(true), pairing with the
                        // switchScreenTouch(false) call in showNewestDialog.
                        switchScreenTouch(true);
                    }
                }).create();
    }

    //如果需要定制内容，则需要现在外部初始化此对象，并重新调用initDialog
    public UpdateBaseStub(Activity activity, boolean listener) {
        this.activity = activity;
        initDialog(listener);
    }

    // 定制弹出窗口标题
    public void initDialog(String editionNo, boolean listener) {
        // An empty editionNo keeps the generic titles. Titles must be set before
        // initDialog(boolean) runs, because the builders read the fields when they are created.
        if (!TextUtils.isEmpty(editionNo)) {
            noticeDialogTitle = "检测到新版本:" + editionNo;
            processDialogTitle = "正在下载最新版本:" + editionNo + " ... 请一定耐心等待！";
        }

        initDialog(listener);
    }

    public Context getActivity() {
        return activity;
    }

    /**
     * listener decides whether negative buttons exist. With false, the non-cancelable install and
     * notice dialogs have only a positive button, and the progress dialog has none.
     */
    private void initDialog(boolean listener) {
        Log.d("ZHM", "initDialog..1..");
        AlertDialog.Builder installBuilder = new AlertDialog.Builder(activity)
                .setTitle(installDialogTitle)
                .setCancelable(false)
                .setPositiveButton(installDialogPositive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                if (mUpdateDialogListener != null) {
                                    mUpdateDialogListener.onStartUpdate();
                                } else {
                                    // Without a listener, installation is handed to
                                    // UpdateAppManager and its status is reset to IDLE.
                                    UpdateAppManager.getInstance().installApp();
                                    UpdateAppManager.getInstance().setStatus(UpdateAppManager.IDLE);
                                }
                                Log.d("ZHM", "install....");
                            }
                        });
        if (listener) {
            installBuilder.setNegativeButton(dialogNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mUpdateDialogListener != null) {
                        mUpdateDialogListener.onCancelUpdate();
                    } else {
                        UpdateAppManager.getInstance().setStatus(UpdateAppManager.IDLE);
                        Log.d("ZHM", "nexttime..1..");
                    }
                    dialog.dismiss();
                }
            });
        }
        installDialog = installBuilder.create();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(noticeDialogTitle)
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(noticeDialogPositive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                if (mUpdateDialogListener != null) {
                                    mUpdateDialogListener.onStartDownLoad();
                                } else {
                                    // The status was already set to DOWNLOADING in
                                    // showNoticeDialog, so it is not changed here.
                                    UpdateAppManager.getInstance().startDownloadApk();
                                }
                            }
                        });
        if (listener) {
            builder.setNegativeButton(dialogNegative,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            if (mUpdateDialogListener != null) {
                                mUpdateDialogListener.onCancelDownLoad();
                            } else {
                                // Declining returns the manager to IDLE, so later notice or
                                // install prompts are no longer refused.
                                UpdateAppManager.getInstance().setStatus(UpdateAppManager.IDLE);
                            }
                        }
                    });
        }
        noticeDialog = builder.create();

        // This step is skipped when the Context constructor already built newestDialog, which
        // keeps that dialog's dismiss listener.
        if (newestDialog == null) {
            newestDialog = new AlertDialog.Builder(activity)
                    .setTitle(newestDialogTitle)
                    .setPositiveButton(newestDialogPositive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();
        }
        // A new ProgressDialog replaces any earlier one each time initDialog runs, so callers
        // holding getDownloadDialog's result must fetch it again.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(processDialogTitle);
        progressDialog.setCanceledOnTouchOutside(false);
        if (listener) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, processDialogPositive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (mUpdateDialogListener != null) {
                                mUpdateDialogListener.onRestartDownLoad();
                            } else {
                                UpdateAppManager.getInstance().StopDownload();
                            }
                        }
                    });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, processDialogNegative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        hideNavigationBar(installDialog);
        hideNavigationBar(newestDialog);
        hideNavigationBar(noticeDialog);
        hideNavigationBar(progressDialog);

        hideTop(installDialog);
        hideTop(newestDialog);
        hideTop(noticeDialog);
        hideTop(progressDialog);
    }

    public AlertDialog getNoticeDialog() {
        return noticeDialog;
    }

    public void showInstallDialog() {
        // The status gate applies only without a listener. While the manager is DOWNLOADING the
        // install prompt is suppressed; otherwise the status goes to IDLE before the prompt shows.
        if (mUpdateDialogListener == null) {
            if (UpdateAppManager.getInstance().getStatus() == UpdateAppManager.DOWNLOADING) {
                return;
            }
            UpdateAppManager.getInstance().setStatus(UpdateAppManager.IDLE);
        }
        installDialog.show();
        switchScreenTouch(false);
        hideTop(installDialog);
    }

    public void showNoticeDialog() {
        if (mUpdateDialogListener == null) {
            if (UpdateAppManager.getInstance().getStatus() == UpdateAppManager.DOWNLOADING) {
                return;
            }
            // The status is marked DOWNLOADING when the prompt appears, so a second notice or an
            // install prompt is refused until a reset to IDLE.
            UpdateAppManager.getInstance().setStatus(UpdateAppManager.DOWNLOADING);
        }
        hideNavigationBar(noticeDialog);
        hideTop(noticeDialog);
        noticeDialog.show();
        switchScreenTouch(false);

    }

    public void showNewestDialog() {
        hideTop(newestDialog);
        newestDialog.show();
        switchScreenTouch(false);
        // A background thread closes the dialog after three seconds; Dialog.dismiss may be called
        // from a thread other than the main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    newestDialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void showDownloadDialog() {
        // Without a listener, the dialog is shown only while the manager reports DOWNLOADING.
        if (mUpdateDialogListener == null && UpdateAppManager.getInstance(this).getStatus() != UpdateAppManager.DOWNLOADING) {
            return;
        }
        // The isShowing check stops repeated calls, such as each startDownload with isShowProcess,
        // from showing the dialog again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            switchScreenTouch(false);
        }
    }

    public ProgressDialog getDownloadDialog() {
        return progressDialog;
    }

    public void setDownLoadProgress(int progress) {
        // The value is relative to the maximum set by setDownLoadMax, which defaults to 100 for a
        // ProgressDialog.
        progressDialog.setProgress(progress);
    }

    public void setDownLoadMax(int max) {
        progressDialog.setMax(max);
    }

    public void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * 隐藏导航栏
     *
     * @param pDialog
     */
    private void hideNavigationBar(AlertDialog pDialog) {
        WindowManager.LayoutParams params = pDialog.getWindow().getAttributes();
        // HIDE_NAVIGATION together with IMMERSIVE asks the window to keep the navigation bar
        // hidden; the flags are written into the window's layout params.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        pDialog.getWindow().setAttributes(params);
        return;
    }

    private void hideTop(AlertDialog pDialog) {
    }

    private void switchScreenTouch(boolean isEnable) {
        Log.d("ZHM", "switchScreenTouch...." + isEnable);
    }

}
