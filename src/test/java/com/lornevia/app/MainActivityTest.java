package com.lornevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "http://game.local/index.html?v=1.0";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();

    private final MainActivity activity = controller.get();

    private final WebView view = Launch.webView(activity);

    private final ShadowWebView web = shadowOf(view);

    private final WebViewClient client = web.getWebViewClient();

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startLoadsHome() {
        assertEquals(HOME, web.getLastLoadedUrl());
        client.onPageFinished(view, HOME);
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void assetsServeGameFolder() throws Exception {
        for (String url : new String[]{"http://game.local/", HOME}) {
            WebResourceResponse page = client.shouldInterceptRequest(view, request(url, true));
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertTrue(page.getResponseHeaders().get("Cache-Control").contains("no-store"));
        }
        assertEquals(404, client.shouldInterceptRequest(view, request("http://game.local/a.js", false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("https://example.com/", false)));

        Method mime = MainActivity.AssetInterceptor.class.getDeclaredMethod("mimeFor", String.class);
        mime.setAccessible(true);
        assertEquals("image/png", mime.invoke(null, "game/A.PNG"));
        assertEquals("application/octet-stream", mime.invoke(null, "game/d.v2/f"));
    }

    @Test
    public void navigationStaysOnGameHost() {
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://game.local/room", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true)));
    }

    @Test
    public void mainFrameErrorShowsErrorPage() {
        PackageInfo pkg = new PackageInfo();
        pkg.versionName = "120.0.1";
        ShadowWebView.setCurrentWebViewPackage(pkg);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_FAILED"; }
        };
        client.onReceivedError(view, request("http://game.local/a.js", false), error);
        assertNull(web.getLastLoadDataWithBaseURL());

        client.onReceivedError(view, request(HOME, true), error);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("加载失败") && html.contains("[-2 / net::ERR_FAILED]"));
        assertTrue(html.contains("url=" + HOME) && html.contains("webview=120.0.1"));
    }

    @Test
    public void rendererCrashShowsRetryPageInNewWebView() {
        assertTrue(client.onRenderProcessGone(view, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.wasDestroyCalled());
        assertTrue(shadowOf(Launch.webView(controller.get())).getLastLoadData().data.contains("引擎崩了"));
        controller.recreate();
        assertEquals(HOME, shadowOf(Launch.webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void backTwiceReloadsHomeThenExits() {
        view.loadUrl("http://game.local/room/1");
        activity.onBackPressed();
        assertEquals("再按一次返回大厅", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals(HOME, web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("再按一次退出牛鬼", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeOpensWebLinksAndGivesVersion() throws Exception {
        Launch.bridge(activity, "openLink", " https://example.com/rules ");
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.com/rules", it.getDataString());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Launch.bridge(activity, "openLink", "intent://x");
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("1.0", Launch.bridge(activity, "getVersion"));
        assertEquals(1, Launch.bridge(activity, "getVersionCode"));
    }
}
