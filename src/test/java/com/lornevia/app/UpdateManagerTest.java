package com.lornevia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private static final String APK = "http://localhost:8765/app-1.1.0.apk";

    private static final String UNCHECKED = "{\"checked\":false,\"has\":false,\"version\":\"\"}";

    private HttpServer server;

    private String tag = "1.1.0";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    private final MainActivity activity = controller.get();

    private final ShadowWebView web = shadowOf(Launch.webView(activity));

    @Before
    public void serveFeed() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/latest", ex -> {
            byte[] body = ("{\"tag\":\"" + tag + "\",\"url\":\"" + APK + "\"}").getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopFeed() {
        server.stop(0);
    }

    private String silentCheck() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Launch.await(() -> web.getLastEvaluatedJavascript() != null);
        return web.getLastEvaluatedJavascript();
    }

    private void manualCheck() throws Exception {
        Launch.bridge(activity, "checkUpdate");
        Launch.await(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private void updateAndDownload() throws Exception {
        manualCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1.0", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(APK, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstallStarted() {
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertTrue(it.getDataString().startsWith("content://downloads/"));
        assertEquals("application/vnd.android.package-archive", it.getType());
    }

    @Test
    public void silentCheckPushesNewerRelease() throws Exception {
        assertEquals("window.__ngUpdate&&window.__ngUpdate(true,\"1.1.0\")", silentCheck());
        assertEquals("{\"checked\":true,\"has\":true,\"version\":\"1.1.0\"}", Launch.bridge(activity, "getUpdateState"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        tag = "v1.0";
        assertEquals("window.__ngUpdate&&window.__ngUpdate(false,\"\")", silentCheck());
        manualCheck();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionOrderIsNumeric() {
        assertTrue(UpdateManager.isNewer("1.10", "1.9"));
    }

    @Test
    public void unreadableFeedFailsManualCheckOnly() throws Exception {
        server.stop(0);
        manualCheck();
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        assertEquals(UNCHECKED, Launch.bridge(activity, "getUpdateState"));
    }

    @Test
    public void downloadedUpdateInstallsWhenAllowed() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updateAndDownload();
        assertInstallStarted();
    }

    @Test
    public void installWaitsForPermission() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        updateAndDownload();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lornevia.app", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallStarted();
    }

    @Test
    public void lateAnswerAfterDestroyIsDropped() throws Exception {
        Launch.bridge(activity, "checkUpdate");
        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getLastEvaluatedJavascript());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(UNCHECKED, Launch.bridge(activity, "getUpdateState"));
    }
}
