package com.hm.floatmenu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.hm.floatmenu.floatmenu.FloatMenuView;
import com.hm.floatmenu.update.ActivityTool;
import com.hm.floatmenu.update.HMSharedPrefs;
import com.hm.floatmenu.update.UpdateAppManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import upgradeserver.UpgradeServer;

/** What the tests share: one external storage folder, the app's singletons reset, the main looper run. */
public class TestSupport {
    private static Path externalStorage;

    /**
     * The app keeps paths on external storage in static fields and singletons across tests in one
     * sandbox: every test gets the same, emptied folder and fresh singletons.
     */
    public static void reset() throws IOException {
        // Created once per JVM and reused, because the app keeps the path in statics.
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external");
        }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        // Emptied and recreated, so no file from an earlier test is left.
        ActivityTool.deleteDir(externalStorage.toString());
        externalStorage.toFile().mkdirs();
        // The device's free space, which Robolectric's StatFs reports as none (OkDownload checks it).
        int blocks = (int) Math.min(Integer.MAX_VALUE, externalStorage.toFile().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(externalStorage.toFile(), blocks, blocks, blocks);
        // Update checks of a test that starts no server fail at once, not later in another test.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Clearing fmv makes getInstance build a new view. A key of 55 by 55 makes its positions
        // computable in the tests.
        ReflectionHelpers.setStaticField(FloatMenuView.class, "fmv", null);
        ReflectionHelpers.setStaticField(FloatMenuView.class, "MENU_KEY_WIDTH", 55);
        ReflectionHelpers.setStaticField(FloatMenuView.class, "MENU_KEY_HEIGHT", 55);
        ReflectionHelpers.setStaticField(UpdateAppManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(HMSharedPrefs.class, "mInstance", null);
    }

    /** The stand-in upgrade server on this machine, serving the folder, as the app's proxy. */
    public static HttpServer upgradeServer(File folder) throws IOException {
        // Port 0 picks a free port. The proxy properties send the app's HTTP requests here,
        // whatever host the URL names.
        HttpServer server = UpgradeServer.start(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Runs the main looper, as Android would, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // nanoTime cannot jump with the wall clock. millis * 1_000_000 converts to nanoseconds, so
        // 5000 ms is 5e9 ns.
        long end = System.nanoTime() + millis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Advances the looper clock by 50 ms, so delayed posts run, and sleeps 20 ms of real
            // time for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return true;
    }

    /** The window of the app's that holds the given view, or null. */
    public static View window(ShadowWindowManagerImpl windowManager, int id) {
        for (View view : windowManager.getViews()) {
            // Returns the window root that contains the id, not the view itself.
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** Movies/HMActionInfo.txt, where CommonUtil.recordActionToFile writes. */
    public static String actionRecords() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/HMActionInfo.txt");
        // An empty string when nothing has been recorded yet.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
