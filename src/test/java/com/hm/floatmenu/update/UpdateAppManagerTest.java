package com.hm.floatmenu.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.hm.floatmenu.TestSupport;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each test waits up to 20 s through TestSupport.waitFor, because the version check, the downloads
 * and their callbacks finish asynchronously.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppManagerTest {
    /**
     * Only these bytes and their MD5 matter: the tests compare the downloaded file with them and
     * publish their digest.
     */
    private static final byte[] APK = "the package of version code 20".getBytes(StandardCharsets.UTF_8);

    /**
     * Callbacks in the order they arrived; tests assert the exact sequence, so an extra or
     * repeated callback fails them.
     */
    private final List<String> calls = new ArrayList<>();
    private final UpdateAppManager.OnGetUpdateInfoListener listener = new UpdateAppManager.OnGetUpdateInfoListener() {
        public void onDownLoadComplete() { calls.add("complete"); }
        public void onDownLoadingListener() { calls.add("downloading"); }
        public void onNewestListener() { calls.add("newest"); }
        public void onConnectServerFailed() { calls.add("failed"); }
    };
    private File folder;
    private HttpServer server;
    private Activity activity;
    private UpdateBaseStub stub;
    private UpdateAppManager manager;
    private File external;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        external = Environment.getExternalStorageDirectory();
        folder = Files.createTempDirectory("cdn").toFile();
        server = TestSupport.upgradeServer(folder);
        // OkDownload takes its context from this provider, so it must be created before the
        // manager starts any download.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.hm.floatmenu.com.liulishuo.okdownload");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        stub = new UpdateBaseStub(activity, true);
        manager = UpdateAppManager.getInstance(stub);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Lowercase hex with two digits per byte, so always 32 characters; a byte 0x0a gives "0a", not
     * "a".
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Directory entries end with "/" and get no data; every other entry holds its own name as
     * text, so an unpacked file can be checked by reading back its path.
     */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Paths are relative to the served folder, so a path here is the URL path a download asks for.
     */
    private void put(String path, byte[] bytes) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The version file, the package and the resource zip at the normal addresses. */
    private void publish(int version, String apkMd5, byte[] resource) throws Exception {
        put("vod/miss/ugui2dxa.apk", APK);
        put("vod/miss/ugui2dxa_resource.zip", resource);
        // resource_md5 is always computed from the zip, so only the package digest can be
        // published wrong.
        put("vod/miss/ugui2dxa_ver_manager_test.json", ("[{\"version\":\"" + version + "\",\"versionName\":\"2.0\",\"md5\":\"" + apkMd5
                + "\",\"resource_md5\":\"" + md5(resource) + "\",\"apk_path\":\"http://cdn.updates.example/vod/miss/ugui2dxa.apk\"}]")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Where the manager saves the package and what StopDownload removes.
     */
    private File apkFile() {
        return new File(external, "AutoUpdate/ugui2dxa.apk");
    }

    @Test
    public void newerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        publish(20, md5(APK), zip("ugui2dxa_resource/a.txt"));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));

        // The dialog's positive button starts the package download.
        stub.getNoticeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> calls.contains("complete"), 20000));
        // Exactly one progress callback before completion.
        assertEquals(List.of("downloading", "complete"), calls);
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
        // By the time the download completes, the published version code is stored.
        assertEquals(20, activity.getApplication().getSharedPreferences("SERVER_VERSION", 0).getInt("VERSION", 0));
        // The progress dialog's maximum is the package size in bytes, here APK.length.
        assertEquals(APK.length, stub.getDownloadDialog().getMax());
        assertEquals(UpdateAppManager.IDLE, manager.getStatus());

        manager.installApp();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apkFile(), install.getDataString());

        // StopDownload also deletes the downloaded package.
        manager.StopDownload();
        assertFalse(apkFile().exists());
    }

    @Test
    public void packageLeftFromAnEarlierRunIsDownloadedAgain() throws Exception {
        publish(20, md5(APK), zip("a"));
        apkFile().getParentFile().mkdirs();
        // Three stale bytes must be replaced by the whole package, not kept or resumed from.
        Files.write(apkFile().toPath(), new byte[]{1, 2, 3});
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));
        manager.startDownloadApk();
        assertTrue(TestSupport.waitFor(() -> calls.contains("complete"), 20000));
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void sameVersionIsNewestAndNoServerIsAFailure() throws Exception {
        // Publishing 19 gives onNewestListener while 20 offers the update, so 19 does not count as
        // newer.
        publish(19, md5(APK), zip("a"));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> calls.contains("newest"), 20000));
        assertFalse(stub.getNoticeDialog().isShowing());

        // An entry with a newer version but no md5 or paths is reported as a failure, not as
        // newest or as an offer.
        put("vod/miss/ugui2dxa_ver_manager_test.json", "[{\"version\":\"20\"}]".getBytes(StandardCharsets.UTF_8));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> calls.contains("failed"), 20000));
        assertEquals(List.of("newest", "failed"), calls);
        assertFalse(stub.getNoticeDialog().isShowing());

        // With the server gone the check fails as well, as the third callback.
        server.stop(0);
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> calls.size() == 3 && calls.get(2).equals("failed"), 20000));
    }

    @Test
    public void failedDownloadIsNotRepeated() throws Exception {
        publish(20, md5(APK), zip("a"));
        // The server now answers 404 for the package, so the download fails.
        new File(folder, "vod/miss/ugui2dxa.apk").delete();
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));
        manager.startDownloadApk();
        assertTrue(TestSupport.waitFor(() -> manager.getStatus() == UpdateAppManager.IDLE, 20000));
        // Waits one more second so that a retried download would log a second taskEnd.
        TestSupport.waitFor(() -> false, 1000);
        assertEquals(1, ShadowLog.getLogsForTag("ZHM").stream().filter(log -> log.msg.startsWith("taskEnd")).count());
        assertFalse(calls.contains("complete"));
    }

    @Test
    public void downloadWithWrongMd5IsDeleted() throws Exception {
        // A digest that cannot match the package.
        publish(20, "0123456789abcdef0123456789abcdef", zip("a"));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));
        manager.startDownloadApk();
        // The toast text must equal the manager's message exactly.
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("本地文件验证出错，请重新下载！"), 20000));
        assertFalse(apkFile().exists());
        assertFalse(calls.contains("complete"));
    }

    @Test
    public void resourceZipIsDownloadedAndUnpackedUnderExternalStorage() throws Exception {
        publish(20, md5(APK), zip("ugui2dxa_resource/", "ugui2dxa_resource/sub/", "ugui2dxa_resource/sub/a.txt"));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));
        manager.startDownloadResource(listener);
        assertTrue(TestSupport.waitFor(() -> calls.contains("complete"), 20000));

        // Entries are unpacked under external storage with their paths kept.
        manager.UnzipResource();
        assertEquals("ugui2dxa_resource/sub/a.txt",
                new String(Files.readAllBytes(new File(external, "ugui2dxa_resource/sub/a.txt").toPath()), StandardCharsets.UTF_8));

        // An entry that climbs out with ".." must raise IOException and leave nothing outside
        // external storage.
        Files.write(new File(external, "AutoUpdate/ugui2dxa_resource.zip").toPath(), zip("../evil.txt"));
        try {
            manager.UnzipResource();
            fail("an entry outside external storage was unpacked");
        } catch (IOException expected) {
            assertFalse(new File(external.getParentFile(), "evil.txt").exists());
        }
    }

    @Test
    public void testVersionTypeIsKeptAndUsesTheTestAddresses() throws Exception {
        byte[] testResource = zip("from the test address");
        publish(20, md5(APK), testResource);
        // The two addresses serve different zips, so the bytes read back show which address was
        // used.
        put("vod/1296_single/testdev/ugui2dxa_resource.zip", testResource);
        put("vod/miss/ugui2dxa_resource.zip", zip("from the normal address"));
        manager.getUpdateMsg(listener);
        assertTrue(TestSupport.waitFor(() -> stub.getNoticeDialog().isShowing(), 20000));

        manager.setVersionType(HMSharedPrefs.VERSION_TYPE_TEST);
        // Dropping the cached HMSharedPrefs means the type must survive a new instance, not only
        // be held in memory.
        ReflectionHelpers.setStaticField(HMSharedPrefs.class, "mInstance", null);
        assertEquals(HMSharedPrefs.VERSION_TYPE_TEST, manager.getVersionType());
        manager.startDownloadResource(listener);
        assertTrue(TestSupport.waitFor(() -> calls.contains("complete"), 20000));
        assertArrayEquals(testResource, Files.readAllBytes(new File(external, "AutoUpdate/ugui2dxa_resource.zip").toPath()));
    }

    @Test
    public void storagePermissionIsAskedForWhenMissing() {
        // Without the permission the check returns false and shows a toast.
        assertFalse(UpdateAppManager.isGrantExternalRW(activity));
        assertEquals("is Granted false", ShadowToast.getTextOfLatestToast());
        assertFalse(MyUpdateDownloadManager.isGrantExternalRW());

        // Granting only WRITE_EXTERNAL_STORAGE is enough for both checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(UpdateAppManager.isGrantExternalRW(activity));
        assertTrue(MyUpdateDownloadManager.isGrantExternalRW());
    }
}
