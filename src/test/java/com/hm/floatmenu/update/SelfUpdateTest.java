package com.hm.floatmenu.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hm.floatmenu.TestSupport;
import com.hm.floatmenu.floatmenu.ControlService;
import com.hm.floatmenu.floatmenu.FloatMenuView;
import com.hm.floatmenu.tools.HMSPUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The place where a finished and verified download is kept.
     */
    private final File downloaded = new File(UguiUpdateApk.FILE_PATH + UguiUpdateApk.FILE_NAME);
    private File folder;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        folder = Files.createTempDirectory("upgrade").toFile();
        // The server serves the folder and becomes the proxy for every HTTP request the app makes.
        server = TestSupport.upgradeServer(folder);
    }

    @After
    public void tearDown() {
        // 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private byte[] addPackage(String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    private long logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    @Test
    public void newerPackageIsDownloadedThenInstalledSilentlyAtTheNextStart() throws Exception {
        // Two packages are served, and only the newest, 2.0, may be downloaded.
        byte[] apk = addPackage("hm_float_menu_2.0.apk", "the package of version 2.0");
        addPackage("hm_float_menu_1.5.apk", "an older package");
        // Created and destroyed at once, so the download must go on without the service.
        Robolectric.buildService(ControlService.class).create().destroy();
        // The version is stored only after the download has completed.
        assertTrue(TestSupport.waitFor(() -> "2.0".equals(HMSPUtil.getInstance().getSP().getString(HMSPUtil.APK_DOWNLOAD_VERSION, "")), 20000));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // False means downloaded but not yet installed.
        assertFalse(HMSPUtil.getInstance().getSP().getBoolean(HMSPUtil.APK_INSTALL_FLAG, true));
        // No temporary .download file is left behind.
        assertFalse(new File(downloaded + ".download").exists());

        ReflectionHelpers.setStaticField(FloatMenuView.class, "fmv", null); // the next start is a new process
        Robolectric.buildService(ControlService.class).create();
        // The next start installs the stored package silently, once, and sends a single POST.
        assertEquals(1, logged("Apk_install", "silenceInstall packagePath = " + downloaded));
        assertEquals(1, logged("API_LOG", "--> POST"));

        // With changed content, the start after this installs nothing new and runs a second update
        // check instead.
        Files.write(downloaded.toPath(), "another app's package".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setStaticField(FloatMenuView.class, "fmv", null);
        Robolectric.buildService(ControlService.class).create();
        assertEquals(1, logged("Apk_install", "silenceInstall packagePath = " + downloaded));
        assertTrue(TestSupport.waitFor(() -> logged("UGuiUpdateApk", "startUpdate =>") == 2, 20000));
    }

    @Test
    public void sameVersionOrServerErrorDropsTheOldPackage() throws Exception {
        UguiUpdateApk update = new UguiUpdateApk(app);
        addPackage("hm_float_menu_1.9.apk", "the package of version 1.9");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[]{1});
        // The server offers only the version already running, 1.9, so the old download is deleted
        // and nothing is fetched.
        update.checkUpdateByApi("hm_float_menu", "1.9");
        assertTrue(TestSupport.waitFor(() -> !downloaded.exists(), 20000));
        assertFalse(new File(downloaded + ".download").exists());

        Files.write(downloaded.toPath(), new byte[]{1});
        // An unknown product makes the check fail, which also deletes the old package and logs
        // onError once.
        update.checkUpdateByApi("another_product", "1.9");
        assertTrue(TestSupport.waitFor(() -> !downloaded.exists(), 20000));
        assertEquals(1, logged("UGuiUpdateApk", " checkUpdateByApi onError"));
    }

    @Test
    public void downloadWithWrongMd5IsDropped() throws Exception {
        UguiUpdateApk update = new UguiUpdateApk(app);
        File temp = new File(update.tempCompleteFilePath);
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[]{1, 2, 3});
        // A digest that cannot match the three bytes written above.
        update.fileMD5 = "0123456789abcdef0123456789abcdef";
        // A failed MD5 check deletes both the temporary file and the target, and no version is
        // stored.
        update.myDownloadListener.onSuccess();
        assertFalse(temp.exists());
        assertFalse(downloaded.exists());
        assertEquals("", HMSPUtil.getInstance().getSP().getString(HMSPUtil.APK_DOWNLOAD_VERSION, ""));
    }

    /** Downloads the url into directory/app.apk through MyUpdateDownloadManager: true on success, false on failure. */
    private boolean download(String url, String directory) throws Exception {
        // Stays null until either callback has run.
        Boolean[] success = new Boolean[1];
        MyUpdateDownloadManager.getInstance().addDownloadTask(url, directory, "app.apk");
        assertTrue(MyUpdateDownloadManager.getInstance().startDownloadTask(url, new MyDownloadListener() {
            public void onProgress(int progress) { }
            public void onSuccess() { success[0] = true; }
            public void onFailed() { success[0] = false; }
            public void onPaused() { }
            public void onCanceled() { }
        }, false));
        assertTrue(TestSupport.waitFor(() -> success[0] != null, 20000));
        return success[0];
    }

    @Test
    public void partDownloadIsResumed() throws Exception {
        byte[] apk = addPackage("hm_float_menu_2.0.apk", "the whole package, downloaded in two parts");
        File part = new File(folder, "part/");
        part.mkdirs();
        // Only the first 10 bytes are present, so the rest must be fetched with a Range request
        // and appended.
        Files.write(new File(part, "app.apk").toPath(), Arrays.copyOf(apk, 10));
        String url = "http://ad.vendor.example/hm_float_menu_2.0.apk";
        assertTrue(download(url, part + "/"));
        assertArrayEquals(apk, Files.readAllBytes(new File(part, "app.apk").toPath()));
        // Starting a finished task again still reports success.
        assertTrue(download(url, part + "/")); // the same task started again
        MyUpdateDownloadManager.getInstance().removeDownloadTask(url);
    }

    @Test
    public void partDownloadIsWrittenAnewOrFailsWhenTheServerIgnoresTheRange() throws Exception {
        byte[] apk = "the whole package, sent whole".getBytes(StandardCharsets.UTF_8);
        server.createContext("/whole/", exchange -> {
            // With a Range header, the broken path answers 500. Every other request gets 200 with
            // the whole body.
            boolean broken = exchange.getRequestHeaders().containsKey("Range") && exchange.getRequestURI().getPath().contains("broken");
            exchange.sendResponseHeaders(broken ? 500 : 200, broken ? -1 : apk.length);
            exchange.getResponseBody().write(broken ? new byte[0] : apk);
            exchange.close();
        });
        File part = new File(folder, "part/");
        File file = new File(part, "app.apk");
        part.mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(apk, 10));
        // A 200 answer to a Range request means the part is overwritten, not appended, so the file
        // equals the package.
        assertTrue(download("http://ad.vendor.example/whole/app.apk", part + "/"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), Arrays.copyOf(apk, 10));
        assertFalse(download("http://ad.vendor.example/whole/broken.apk", part + "/"));
        // A failed download leaves the existing 10-byte part untouched.
        assertArrayEquals(Arrays.copyOf(apk, 10), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void versionsCompareSegmentBySegment() {
        assertFalse(UguiUpdateBase.isHasNewestVersion("1.9", "1.9"));
        assertFalse(UguiUpdateBase.isHasNewestVersion("1.8", "1.9"));
        assertFalse(UguiUpdateBase.isHasNewestVersion("", "1.9"));
        // Segments compare as numbers, so 1.10 is newer than 1.9 even though it sorts lower as
        // text. Equal, older and empty versions are never newer.
        assertTrue(UguiUpdateBase.isHasNewestVersion("1.10", "1.9"));
        assertTrue(UguiUpdateBase.isHasNewestVersion("2.0", "1.9"));
    }
}
