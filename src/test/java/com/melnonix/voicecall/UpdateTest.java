package com.melnonix.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** The page's app update, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @ClassRule
    public static final TestCallServer server = new TestCallServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private ActivityController<MainActivity> controller;
    private VoiceCallWebView webView;
    private MainActivity.WebAppInterface bridge;
    private File downloaded;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        controller = AppState.launch();
        webView = controller.get().findViewById(R.id.webView);
        bridge = AppState.bridge(webView);
        shadowOf(app).clearNextStartedActivities();
        downloaded = new File(app.getExternalFilesDir(null), "MultisoftCall_update.apk");
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** An APK of the given size on the server, whose package info carries the given signature. */
    private String serveApk(String name, int size, String signature) throws Exception {
        Files.write(new File(server.folder, name).toPath(), new byte[size]);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signature)};
        pm.setPackageArchiveInfo(downloaded.getAbsolutePath(), archive);
        return "http://localhost:18089/static/" + name;
    }

    /** Runs the main looper until the page is told the given download state. */
    private void awaitApkState(String state) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(state)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("page was not told " + state + ": " + shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void downloadedApkIsCheckedThenInstalledOnceUnknownSourcesAreAllowed() throws Exception {
        bridge.downloadAndInstallApk(serveApk("update.apk", 150 * 1024, "0a0b"));
        awaitApkState("'need_permission'");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.melnonix.voicecall", settings.getDataString());

        pm.setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.melnonix.voicecall.provider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkDownloadRejectsMissingTooSmallOrForeignApk() throws Exception {
        bridge.downloadAndInstallApk("http://localhost:18089/static/missing.apk");
        awaitApkState("Server merespon HTTP 404");

        bridge.downloadAndInstallApk(serveApk("small.apk", 50 * 1024, "0a0b"));
        awaitApkState("File APK tidak valid (terlalu kecil).");

        bridge.downloadAndInstallApk(serveApk("foreign.apk", 150 * 1024, "0c0d"));
        awaitApkState("paket atau tanda tangan tidak cocok");
        assertFalse(downloaded.exists());
        bridge.retryInstallApk();
        awaitApkState("File APK tidak ditemukan");
    }

    @Test
    public void playStoreInstallOpensTheStoreInstead() {
        pm.setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        bridge.downloadAndInstallApk("http://localhost:18089/static/update.apk");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.melnonix.voicecall", store.getDataString());
    }
}
