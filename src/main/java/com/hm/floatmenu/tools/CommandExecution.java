package com.hm.floatmenu.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 执行shell命令
 */
public class CommandExecution {
    private static final String TAG = "CommandExecution";

    /**
     * 在shell中执行命令（isRoot时通过su）并等待结束
     *
     * @return 命令的退出码，无法执行时为-1
     */
    public static int execCommand(String command, boolean isRoot) {
        try {
            // With su the command runs as root. stderr is merged into stdout, so one reader drains
            // both and neither pipe can fill up and block the process.
            Process process = new ProcessBuilder(isRoot ? "su" : "sh", "-c", command)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            // Output is read to the end before waiting, so the process never stalls on a full
            // pipe.
            int result = process.waitFor();
            Log.d(TAG, command + " exit " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "execCommand " + command + " " + e);
            return -1;
        }
    }
}
