package com.hm.floatmenu.update;

/**
 * Receives download progress and a single final outcome per run.
 */
public interface MyDownloadListener {
    void onProgress(int progress);
    void onSuccess();
    void onFailed();
    void onPaused();
    void onCanceled();
}
