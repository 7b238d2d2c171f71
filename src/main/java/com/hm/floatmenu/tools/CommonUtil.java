package com.hm.floatmenu.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.JsonParseException;
import com.hm.floatmenu.api.base.APIException;
import com.hm.floatmenu.api.base.ApiSubscriber;
import com.hm.floatmenu.update.ActivityTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

/**
 * 公用工具类
 */

public class CommonUtil {

    public static int INSTALL_RESULT_CODE = 10093;//安装返回结果码

    /**
     * 生成随机字符串，至少包含两个数字
     */
    public static String createRandomString(boolean bNumberOnly, int nLength) {
        // Alphabet for the random string; the letters omit "l" and "o", so it has 34 characters,
        // and with bNumberOnly it has only the ten digits.
        String strLetterNumber;
        String strRandomString = "";
        if (bNumberOnly) {
            strLetterNumber = "1234567890";
        } else {
            strLetterNumber = "1234567890abcdefghijkmnpqrstuvwxyz";               //这一行定义了一些备用字符
        }
        boolean nOk = true;
        // The whole string is regenerated until it holds at least two digits, so nLength below 2
        // never ends the loop.
        while (nOk) {
            strRandomString = "";
            int nLen = strLetterNumber.length();                //字符串长度
            int nNumCount = 0;
            for (int i = 0; i < nLength; i++) {           //按nLength的长度进行循环
                // Math.random() is below 1.0, so the floor stays in 0..nLen-1; for example 0.99 *
                // 34 = 33.66 gives index 33.
                int nRandomNumber = (int) Math.floor(Math.random() * nLen);    //产生随机数
                char cNumber = strLetterNumber.charAt(nRandomNumber);
                if ('0' <= cNumber && cNumber <= '9') {
                    nNumCount++;
                }
                strRandomString += strLetterNumber.charAt(nRandomNumber);  //从字符串中取内容
            }
            // In number-only mode every character is a digit, so any nLength of 2 or more finishes
            // on the first pass.
            if (nNumCount >= 2) {                           //结束条件,避免长度太短的字符串中都是字母
                nOk = false;                                                //内容有问题时可以设断点查看出错的情况
            }
        }

        return strRandomString;
    }

    /**
     * 对Subscriber进行封装
     * 统一管理错误异常的处理
     */
    public static <T> Subscriber newSubscriber(final ApiSubscriber<? super T> apiSubscriber) {

        // Adapts rx callbacks to ApiSubscriber. Every path that reaches the wrapped subscriber
        // ends with its onCompleted, so callers can release state there whatever the outcome.
        return new Subscriber<T>() {

            @Override
            public void onCompleted() {
                Log.d("API_LOG", "newSubscriber----------------->onCompleted");
                if (apiSubscriber != null){
                    apiSubscriber.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d("API_LOG", "newSubscriber----------------->onError");

                int status;
                String message;

                // Order matters: each Throwable maps to the first matching branch only, giving
                // status codes 771 to 778 with a user-facing message; 778 catches everything
                // unmatched.
                if (e instanceof APIException) {
                    APIException api = (APIException) e;
                    Log.d("API_LOG", "newSubscriber onError----------------->APIException:" + api .getMessage());
                    status = ApiSubscriber.ERROR_API_EXCEPTION;
                    message = api.getMessage();
                } else if (e instanceof SocketTimeoutException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->网络连接超时");
                    status = ApiSubscriber.ERROR_SOCKET_TIMEOUT;
                    message = "网络连接超时！";
                } else if (e instanceof ConnectException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->当前网络已断开");
                    status = ApiSubscriber.ERROR_CONNECT_EXCEPTION;
                    message = "当前网络已断开！";
                } else if (e instanceof HttpException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->服务器大大正在忙，稍后再试哦 !");
                    status = ApiSubscriber.ERROR_HTTP_EXCEPTION;
                    message = "服务器大大正在忙，稍后再试哦！";
                } else if (e instanceof JsonParseException
                        || e instanceof JSONException
                        || e instanceof ParseException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->数据解析异常");
                    status = ApiSubscriber.ERROR_PARSE_EXCEPTION;
                    message = "数据解析异常!";

                } else if (e instanceof SocketException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->请求连接异常");
                    status = ApiSubscriber.ERROR_SOCKET_EXCEPTION;
                    message = "请求连接异常!";
                } else if (e instanceof UnknownHostException) {
                    Log.d("API_LOG", "newSubscriber onError----------------->请检查网络连接");
                    status = ApiSubscriber.ERROR_HOST_EXCEPTION;
                    message = "请检查网络连接!";
                } else {
                    Log.d("API_LOG", "newSubscriber onError----------------->通讯错误" + e.toString());
                    status = ApiSubscriber.ERROR_NET_EXCEPTION;
                    message = "通讯错误!";
                }

                if (apiSubscriber != null) {
                    apiSubscriber.onError(status,message);
                    // rx calls no onCompleted after onError, so it is forwarded here by hand to
                    // keep the close-out callback firing.
                    apiSubscriber.onCompleted();
                }
            }

            @Override
            public void onNext(T t) {
                if (apiSubscriber != null) {
                    apiSubscriber.onNext(t);
                }
            }
        };
    }

    @SuppressLint("HardwareIds")
    public static String getMacDefault(Context context) {
        String strMac = "";
        if (context == null) {
            return strMac;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the Wi-Fi service cannot give connection info this returns null, not the empty
        // string used for a null context.
        if (info == null) {
            return null;
        }
        strMac = info.getMacAddress();
        if (!TextUtils.isEmpty(strMac)) {
            // Upper-cased with a fixed locale so case mapping does not change with the device
            // language.
            strMac = strMac.toUpperCase(Locale.ENGLISH);
        }
        return strMac;
    }

    public static String getMacAddress() {
        String str = "";
        String macSerial = null;

        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Only the first line the process prints is kept, trimmed; with no output the result
            // stays null.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered; if none exists the method returns
                // "".
                if (!nif.getName().equals("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits plus a colon; the trailing colon
                    // is removed below, so six bytes give a 17-character address.
                    res1.append(String.format("%02X:", b));
                }

                if (!TextUtils.isEmpty(res1)) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Picks a MAC source by platform level, then falls back to a random 32-character id that is
     * stored so later calls return the same value.
     */
    public static String getMac(Context ct) {
        String strMac = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            strMac = getMacDefault(ct);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            strMac = getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            strMac = getMacFromHardware();
        }

        Log.e("getMac", "当前mac:" + strMac);
        if (TextUtils.isEmpty(strMac)) {
            String virtualMac = HMSPUtil.getInstance().getSP().getString(HMSPUtil.VIRTUAL_MAC_ADDRESS, "");
            // The fallback is created only once; after it is stored, empty hardware results always
            // reuse it.
            if (TextUtils.isEmpty(virtualMac)) {
                virtualMac = createRandomString(false, 32);
                HMSPUtil.getInstance().update(HMSPUtil.VIRTUAL_MAC_ADDRESS, virtualMac);
            }
            strMac = virtualMac;
        }
        Log.e("getMac", "now mac:" + strMac);
        return strMac;
    }

    /**
     * 获取apk版本名
     */
    public static String getVersionName(Context ct) {
        String strVersionName = "";
        try {
            // ---get the package info---
            PackageManager pm = ct.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ct.getPackageName(), 0);
            // Fallback is "0.0.0" only when the lookup throws.
            strVersionName = pi.versionName;
            Log.e("UGuiUpdate", "当前版本名:" + pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            strVersionName = "0.0.0";
            Log.e("UGuiUpdate", "获取当前版本号出错!!!");
        }

        return strVersionName;
    }

    /**
     * 获取apk版本号
     */
    public static int getVersionCode(Context ct) {
        int nVersionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = ct.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ct.getPackageName(), 0);
            nVersionCode = pi.versionCode;
            Log.e("UGuiUpdate", "当前版本号:" + pi.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            // 0 means the version code could not be read.
            nVersionCode = 0;
            Log.e("UGuiUpdate", "获取当前版本号出错!!!");
        }
        return nVersionCode;
    }

    /**
     * 获取内核版本
     */
    public static String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return kernelVersion;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        try {
            String line = "";
            // Lines are joined with no separator, so only the first line's layout matters to the
            // parsing below.
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //  info 形如: Linux version 3.4.67 (user@host) (gcc version 4.7 (GCC) ) #1 SMP PREEMPT ...

        if (info != "") {
            try {
                final String keyword = "version ";
                // Takes the word after the first "version "; with the sample above this yields
                // "3.4.67". A missing keyword or trailing space throws inside the try and leaves
                // "".
                int index = info.indexOf(keyword);
                String rest = info.substring(index + keyword.length());
                index = rest.indexOf(" ");
                kernelVersion = rest.substring(0, index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return kernelVersion;
    }

    /**
     * 获取android版本
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    /**
     * 静默安装
     */
    public static boolean silenceInstall(String strInstaller, String packagePath) {
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        Process process = null;
        Log.e("Apk_install", "silenceInstall packagePath = " + packagePath);
        // -r replaces an installed package and -d allows a lower version code; -i records
        // strInstaller as the installer package.
        String[] args = {"pm", "install", "-i", strInstaller, "-r" , "-d", packagePath};
        try {
            process = new ProcessBuilder(args).start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            // stdout is drained fully before stderr is read.
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception e) {
            Log.e("Apk_install", "Exception 1 " + e.toString());
        } finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (Exception e) {
                Log.e("Apk_install", "Exception 2 " + e.toString());
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Success is judged only by an empty stderr, not by the exit code or the stdout text.
        if (TextUtils.isEmpty(errorMsg.toString())) {
            Log.d("Apk_install", "successMsg " + successMsg.toString());
            return true;
        } else {
            Log.e("Apk_install", "errorMsg " + errorMsg.toString());
            return false;
        }
    }

    /**
     * 安装新的APK文件
     */
    public static void installApk(Activity activity, File file) {
        try {
            file.setReadable(true, false);
            file.setWritable(true, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Uri uri;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0版本使用FileProvider
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The install result comes back to the activity under INSTALL_RESULT_CODE.
        activity.startActivityForResult(intent, INSTALL_RESULT_CODE);

    }

    /**
     * Returns the index where the trailing run of digits and dots starts, e.g. "abc1.2" gives 3. A
     * string made only of digits and dots gives 0; null or empty gives -1; no trailing run gives
     * the length.
     */
    public static int getLastNumberStringStartIndex(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] arr = str.toCharArray();
            for (int i = arr.length - 1; i >= 0; i--) {
                if (('0' <= arr[i] && arr[i] <= '9') || arr[i] == '.') {
                    continue;
                } else {
                    return i + 1;
                }
            }
            return 0;
        }
        return -1;
    }


    public static String readTxtFile(String strFilePath) {
        String content = ""; //文件内容字符串
        Log.d("ReadTxtFile", "strFilePath = " + strFilePath);
        //打开文件
        File file = new File(strFilePath);
        //如果path是传递过来的参数，可以做一个非目录的判断
        if (file.isDirectory() || !file.exists()) {
            Log.d("ReadTxtFile", "1 The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                //分行读取
                while ((line = buffreader.readLine()) != null) {
                    // Every line, the last one included, ends with "\n" in the result; a missing
                    // file or a directory yields "".
                    content += line + "\n";
                }
                instream.close();
            } catch (java.io.FileNotFoundException e) {
                Log.d("ReadTxtFile", "2 The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("ReadTxtFile", e.getMessage());
            }
        }
        return content;
    }

    /**
     * Splits on "|" and cuts the last field at the first "#". Without "#" it is cut to 23
     * characters, so a last field shorter than 23 throws StringIndexOutOfBoundsException.
     */
    public static String[] getMacAndDogNO(String fileContent) {
        Log.d("getMacAndDogNO", "content = >" + fileContent + "<");
        if (!TextUtils.isEmpty(fileContent)) {
            String[] macAndDog = fileContent.split("\\|");
            Log.d("getMacAndDogNO", "macAndDog = " + macAndDog);

            if (macAndDog != null && macAndDog.length > 0) {
                int count  = macAndDog[macAndDog.length - 1].indexOf('#');
                if (count < 0){
                    count = 23;
                }
                macAndDog[macAndDog.length - 1] = macAndDog[macAndDog.length - 1].substring(0, count);

                return macAndDog;
            }
        }
        return null;
    }

    /**
     * 获取加密狗号
     */
    public static String getDogNO(String fileContent) {
        Log.d("getDogNO", "content = >" + fileContent + "<");
        if (!TextUtils.isEmpty(fileContent)) {
            String[] macAndDog = fileContent.split("\\|");
            Log.d("getDogNO", "macAndDog = " + macAndDog);

            if (macAndDog != null && macAndDog.length > 0) {
                int count  = macAndDog[macAndDog.length - 1].indexOf('#');
                if (count < 0){
                    count = 23;
                }
                return macAndDog[macAndDog.length - 1] = macAndDog[macAndDog.length - 1].substring(0, count);
            }
        }
        return null;
    }


    public static boolean isNetworkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isEnable = false;
        // No active network counts as disabled.
        if (cm.getActiveNetworkInfo() != null) {
            isEnable = cm.getActiveNetworkInfo().isAvailable();
        }
        return isEnable;
    }

    /**
     * 记录动作到文件中
     *
     * @param strActionDesc 动作描述
     */
    public static void recordActionToFile(String strActionDesc) {
        Date now = Calendar.getInstance().getTime();

        // Each record is a local time text plus epoch milliseconds, ending with CRLF.
        String strInfo = strActionDesc + " -T- " + now.toLocaleString() + " " + now.getTime() + "\r\n";

        String filePath = Environment.getExternalStorageDirectory() + "/Movies/";
        String fileName = "HMActionInfo.txt";
        // Always appends, so the file keeps growing across calls.
        writeTxtToFile(strInfo, filePath, fileName, true);
    }

    /**
     * 将字符串写入到文本文件中。
     *
     * @param strcontent  内容
     * @param mFilePath   文件目录
     * @param mFileName   文件名（拓展名：txt）
     * @param bAdditional 是否追加写入
     */
    public static void writeTxtToFile(String strcontent, String mFilePath, String mFileName, boolean bAdditional) {
        writeTxtToFile(strcontent.getBytes(), mFilePath, mFileName, bAdditional);
    }

    /**
     * 将byte[]数组写入到文本文件中。
     *
     * @param bContent    内容
     * @param mFilePath   文件目录
     * @param mFileName   文件名（拓展名：txt）
     * @param bAdditional 是否追加写入
     */
    public static void writeTxtToFile(byte bContent[], String mFilePath, String mFileName, boolean bAdditional) {
        // Creates the directory and an empty file first, so the existence check below normally
        // finds the file already there.
        makeFilePath(mFilePath, mFileName);
        String strFilePath = mFilePath + mFileName;
        Log.d("writeTxtToFile", "file:" + strFilePath);
        try {
            File f = new File(strFilePath);
            if (!f.exists()) {
                Log.d("writeTxtToFile", "Create the file:" + strFilePath);
                f.getParentFile().mkdirs();
                f.createNewFile();
            }

            if (bAdditional) {
                // Mode "rwd" writes content updates through to storage on each write; seeking to
                // the length appends.
                try (RandomAccessFile raf = new RandomAccessFile(f, "rwd")) {
                    raf.seek(f.length());
                    raf.write(bContent);
                }
            } else {
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bContent);
                    fos.flush();
                }
            }
        } catch (Exception e) {
            Log.e("writeTxtToFile", "Error on write File:" + e);
        }
    }

    /**
     * Writes only the first nCount bytes of bContent; nCount above the array length throws and is
     * only logged.
     */
    public static void writeTxtToFile(byte bContent[], int nCount, String mFilePath, String mFileName, boolean bAdditional) {
        makeFilePath(mFilePath, mFileName);
        String strFilePath = mFilePath + mFileName;
        Log.d("writeTxtToFile", "file:" + strFilePath);
        try {
            File f = new File(strFilePath);
            if (!f.exists()) {
                Log.d("writeTxtToFile", "Create the file:" + strFilePath);
                f.getParentFile().mkdirs();
                f.createNewFile();
            }

            if (bAdditional) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "rwd")) {
                    raf.seek(f.length());
                    raf.write(bContent, 0, nCount);
                }
            } else {
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bContent, 0, nCount);
                    fos.flush();
                }
            }
        } catch (Exception e) {
            Log.e("writeTxtToFile", "Error on write File:" + e);
        }
    }


    /**
     * 生成文件
     */
    public static File makeFilePath(String strPath, String mFileName) {
        makeRootDirectory(strPath);
        File file = null;
        try {
            // strPath must end with a separator, since the name is joined without one.
            file = new File(strPath + mFileName);

            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 生成文件夹
     */
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last level; a missing parent leaves it uncreated.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    public static boolean deleteDirectory(String dir) {

        Log.d("deleteDirectory", "deleteDirectory: " + dir);

        // A trailing separator is added before the check; a missing path or a non-directory counts
        // as success.
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;

        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            Log.d("deleteDirectory", "deleteDirectory:" + dir + " no exist! return true");
            return true;
        }

        // A plain delete fails on a directory that is not empty, so its contents go with it.
        ActivityTool.deleteDirWihtFile(dirFile);
        return !dirFile.exists();
    }

    // 将屏幕亮度设为手动模式的最大值，并返回当前亮度
    public static int getScreenBrightness(Activity activity){
        int nowBrightnessValue=0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ZHM", "getScreenBrightness : now = " + nowBrightnessValue);

        return nowBrightnessValue;
    }


}
