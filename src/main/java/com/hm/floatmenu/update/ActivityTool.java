package com.hm.floatmenu.update;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Static helpers for package control, file trees, asset copying, version lookup and file
 * checksums; every method reports failure through logs or a null/zero result, never by throwing.
 */
public class ActivityTool {
    private static boolean isBacking = false;

    public static void backOnce(Context context, String strPackageName) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // forceStopPackage is looked up by reflection; any failure, including missing
            // permission, ends up in the catch below and the call does nothing.
            Method forceStopPackage = Class.forName("android.app.ActivityManager").getMethod(
                    "forceStopPackage", String.class);
            forceStopPackage.invoke(activityManager, strPackageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除目录及其下所有文件
     *
     * @param urlPath 目录路径
     */
    public static void deleteDir(String urlPath) {
        File file = new File(urlPath);
        deleteDirWihtFile(file);
    }

    /**
     * 删除目录及其下所有文件
     *
     * @param dir 目录
     */
    public static void deleteDirWihtFile(File dir) {
        // Null, missing or non-directory paths return silently, so a plain file is never deleted
        // here.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        // Children are removed depth-first so each directory is empty before its own delete call.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    public static void CopyAssets(Context context, String assetDir, String dir) {
        String[] files;
        try {
            // 获得Assets一共有几多文件
            files = context.getAssets().list(assetDir);
            // An entry listing no children is treated as a leaf file and copied to dir; an entry
            // with children becomes a directory.
            if (files.length > 0) {
                // 构件目录结构
                File dirs = new File(dir);
                // 创建文件夹
                dirs.mkdirs();
                for (String file : files) {
                    // Paths are joined with "/", so assetDir "a" and entry "b" recurse with "a/b"
                    // and dir + "/b".
                    CopyAssets(context, assetDir + "/" + file, dir + "/" + file);
                }
            } else {
                try (InputStream is = context.getAssets().open(assetDir);
                     FileOutputStream fos = new FileOutputStream(new File(dir))) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getCurrentApkVersion(Context context) {
        PackageInfo info;
        // Stays 0 when the lookup fails, so callers see 0 as "unknown version".
        int code = 0;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.e("UGuiUpdate", "当前版本名和版本号:" + info.versionName + "--" + info.versionCode);
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UGuiUpdate", "获取当前版本号出错!!!");
        }
        return code;
    }
    public static String MD5Sum(String path) {
        String fileMD5 = null;

        Process md5_process;
        try {
            // Tries "md5" first; "md5sum" is used only if starting that command throws
            // IOException.
            md5_process = Runtime.getRuntime().exec("md5 " + path);
        } catch (IOException e1) {
            try {
                md5_process = Runtime.getRuntime().exec("md5sum " + path);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        InputStream in = md5_process.getInputStream();
        InputStreamReader inr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(inr);
        StringBuilder sb = new StringBuilder("");
        try {

            // reads a line of text
            String l;
            while ((l = reader.readLine()) != null) {
                sb.append(l);
                sb.append('\n');
            }

            // A non-zero exit is only logged; the output is still parsed below.
            if (md5_process.waitFor() != 0) {
                Log.i("MD5Sum", "exit value = " + md5_process.exitValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            md5_process.destroy();
        }
        String output = sb.toString();
        // Keeps the first 32 characters, the hex digest, uppercased; shorter output, such as an
        // error message, yields null.
        if (output.length() >= 32)
            fileMD5 = output.substring(0, 32).toUpperCase();

        Log.i("MD5Sum", "fileMD5 = " + fileMD5);

        return fileMD5;
    }
}
