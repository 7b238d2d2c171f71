package com.hm.floatmenu.update;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resumable single-file download; the saved file is directory + fileName, joined without a
 * separator.
 */
public class MyDownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "DownloadTask";

    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;

    private MyDownloadListener listener;

    private volatile boolean isCanceled = false;

    private volatile boolean isPaused = false;

    private int lastProgress = 0;

    private String directory;

    private String fileName;

    private String downloadUrl;

    private Object tag;


    public MyDownloadTask(MyDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * This constructor leaves the listener null; start() must supply one before any callback runs.
     */
    public MyDownloadTask(String downloadUrl, String directory, String fileName) {

        this.downloadUrl = downloadUrl;
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    protected Integer doInBackground(String... params) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        File file = null;


        try {
            Log.i(TAG, "doInBackground: " + directory + " " + fileName);
            long downloadedLength = 0;
            file = new File(directory + fileName);
            if (file.exists()) {
                // Existing bytes on disk are treated as already downloaded and set the resume
                // offset.
                downloadedLength = file.length();
            }
            long contentLength = getContentLength(downloadUrl);
            // Zero means the length request failed or was empty, so nothing is fetched.
            if (contentLength == 0) {
                return TYPE_FAILED;
            } else if (contentLength == downloadedLength) {
                return TYPE_SUCCESS;
            }
            /*
             * 本地已有部分文件时，通过 Range 头从服务器获取剩余数据，例如
             *        Range:bytes=10000-
             * 断点下载
             */
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                .url(downloadUrl)
                .build();
            Response response = client.newCall(request).execute();
            if (response != null && !response.isSuccessful()) {
                response.close();
                return TYPE_FAILED;
            }
            if (response != null) {
                if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    // The server ignored the range and sends the whole file, so it is written anew.
                    downloadedLength = 0;
                }
                is = response.body().byteStream();
                savedFile = new RandomAccessFile(file, "rw");
                savedFile.setLength(downloadedLength);
                // Writing starts after the existing bytes so the ranged response is appended.
                savedFile.seek(downloadedLength);
                byte[] b = new byte[1024];
                int total = 0;
                int len;
                while ((len = is.read(b)) != -1) {
                    // Pause and cancel flags are checked once per 1 KB chunk, so they take effect
                    // on the next read.
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    } else if (isPaused) {
                        return TYPE_PAUSED;
                    } else {
                        total += len;
                        savedFile.write(b, 0, len);
                        // Percent of the whole file: resuming at 500 of 1000 bytes with 250 new
                        // gives (250+500)*100/1000 = 75.
                        int progress = (int) ((total + downloadedLength) * 100 / contentLength);
                        publishProgress(progress);
                    }
                }

                return TYPE_SUCCESS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
                // Only a cancel removes the partial file; a pause keeps it so the next run can
                // resume.
                if (isCanceled && file != null) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // Only increases are forwarded, so repeated equal percentages reach the listener once.
        if (progress > lastProgress) {
            listener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess();
                break;
            case TYPE_FAILED:
                listener.onFailed();
                break;
            case TYPE_PAUSED:
                listener.onPaused();
                break;
            case TYPE_CANCELED:
                listener.onCanceled();
                break;
            default:
                break;
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    //暂停下载
    public void pauseDownload() {
        isPaused = true;
    }

    //取消下载
    public void cancelDownload() {
        isCanceled = true;
    }

    /**
     * A new task for the same url, directory and file name, since an AsyncTask runs only once.
     */
    public MyDownloadTask copy() {
        return new MyDownloadTask(downloadUrl, directory, fileName);
    }

    /**
     * An AsyncTask runs only once; calling this again on the same task throws.
     */
    public void start(MyDownloadListener listener) {
        this.listener = listener;
        execute();
    }

    private long getContentLength(String downloadUrl) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(downloadUrl).build();
        Response response = client.newCall(request).execute();

        if (response != null && response.isSuccessful()) {
            // The body is closed right away; only the header length is used.
            long contentLength = response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        if (response != null) {
            response.close();
        }
        return 0;
    }


}
