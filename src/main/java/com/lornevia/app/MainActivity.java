/*
 * Serves a game bundled in the app's assets inside a full-screen WebView, under the made-up host
 * game.local. Requests to that host are answered by AssetInterceptor from assets/game/ with
 * no-cache headers, and in-WebView navigation to any other host is cancelled. JsBridge lets page
 * scripts open external http(s) links and query or trigger UpdateManager, whose listener pushes
 * results back through a page-side callback. When the render process dies, the crash page is
 * stored in the Activity's own Intent and the Activity recreates itself, so onCreate shows that
 * page once instead of the home URL. Lifecycle callbacks forward pause, resume and permission
 * results to the WebView and updater, and onDestroy tears both down.
 */
package com.lornevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 牛鬼演示：用 WebView 加载 assets/game/index.html，URL 伪装为 http://game.local/...，
 * 由 AssetInterceptor 把请求从 assets/game/ 物化为真正的静态资源响应。
 */
public class MainActivity extends Activity {

    /**
     * Home page URL; its host must equal HOST so the interceptor serves it. Loads append
     * ?v=<versionName>, which the interceptor ignores because it only reads the path.
     */
    private static final String BASE_URL = "http://game.local/index.html";

    /**
     * Matched exactly against Uri.getHost() for interception and link blocking, but only by
     * substring in the home-page checks of onPageFinished and onBackPressed.
     */
    private static final String HOST = "game.local";

    /**
     * Prefix joined to the request path with no separator added, so it must keep its trailing
     * slash.
     */
    private static final String ASSET_ROOT = "game/";

    /**
     * Intent extra key that carries the crash HTML across recreate().
     */
    private static final String CRASH_PAGE = "crashPage";

    /**
     * Set to null after a render-process crash and in onDestroy, which is why the lifecycle
     * methods and pushUpdateState test it first.
     */
    private WebView webView;

    private UpdateManager updater;

    /**
     * Time of the first back press in a pending pair; 0 means no press is waiting.
     */
    private long lastBackPress = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener calls pushUpdateState, which does nothing while webView is still null.
        updater = new UpdateManager(this);
        updater.setListener(new UpdateManager.Listener() {
            @Override public void onUpdateFound(String tag) {
                pushUpdateState(true, tag);
            }
            @Override public void onUpdateNone() {
                pushUpdateState(false, "");
            }
        });

        webView = new WebView(this);
        setContentView(webView);
        // Page scripts reach JsBridge as the global object window.NativeBridge.
        webView.addJavascriptInterface(new JsBridge(), "NativeBridge");
        WebView.setWebContentsDebuggingEnabled(true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        // 关闭宽视口与概览模式，页面自带 viewport 设置
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // 关闭 HTTP cache，配合 AssetInterceptor 里的 Cache-Control: no-store，只读 assets
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(0xFF0E141B);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result for hosts other than game.local lets the WebView load them
                // normally.
                return AssetInterceptor.tryIntercept(MainActivity.this, request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 拦截所有非 game.local 的外链，避免意外跳出应用
                String host = request.getUrl().getHost();
                // Returning true cancels the navigation, so a link to any other host goes nowhere
                // inside the WebView; opening it externally needs JsBridge.openLink.
                return !HOST.equals(host);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // request / error 可能为 null，防御性读取
                if (request == null || !request.isForMainFrame()) {
                    Log.w("NG", "subresource error: " + (request != null ? request.getUrl() : "?"));
                    return;
                }
                String errMsg = error != null ? (error.getErrorCode() + " / " + error.getDescription()) : "?";
                String reqUrl = request != null && request.getUrl() != null ? request.getUrl().toString() : "?";
                boolean main = request != null && request.isForMainFrame();
                // 收集 webview 版本信息，显示在错误页上
                String wvInfo = "?";
                try {
                    // Looks up the current WebView package by reflection and then reads its
                    // versionName field; any exception keeps whatever value was already set.
                    Object pkg = WebView.class.getMethod("getCurrentWebViewPackage").invoke(null);
                    if (pkg != null) wvInfo = pkg.toString();
                    wvInfo = String.valueOf(pkg.getClass().getField("versionName").get(pkg));
                } catch (Throwable ignore) {}
                String html = "<html><body style=\"margin:0;background:#0E141B;color:#F0EDE2;"
                    + "display:flex;align-items:center;justify-content:center;height:100%;"
                    + "font-family:monospace;padding:20px;box-sizing:border-box\">"
                    + "<div style=\"max-width:100%;word-break:break-all\">"
                    + "<p style=\"font-size:16px;letter-spacing:2px\">加载失败</p>"
                    + "<p style=\"color:#F2C14E;font-size:13px;margin-top:12px\">[" + errMsg + "]</p>"
                    + "<p style=\"color:#8B94A6;font-size:12px;margin-top:8px\">main=" + main + "</p>"
                    + "<p style=\"color:#8B94A6;font-size:12px;margin-top:4px\">url=" + reqUrl + "</p>"
                    + "<p style=\"color:#8B94A6;font-size:12px;margin-top:4px\">webview=" + wvInfo + "</p>"
                    + "<button onclick=\"location.href='" + BASE_URL + "'\" "
                    + "style=\"margin-top:18px;padding:10px 30px;font-size:14px;"
                    + "border:1px solid #F2C14E;background:transparent;color:#F2C14E;border-radius:999px\">"
                    + "重试</button>"
                    + "</div></body></html>";
                // The error page's retry button navigates back to BASE_URL.
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 首页加载完成后清空历史
                if (url != null && url.contains(HOST)
                    && (url.contains("index.html") || url.endsWith("/"))) {
                    view.clearHistory();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 渲染进程已死，旧 WebView 不能再用：移出并销毁，重建 Activity 后显示重试页
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                // Nulling the field makes onPause, onResume, onDestroy and pushUpdateState skip
                // the destroyed view.
                webView = null;
                // recreate() reuses this same Intent, so the next onCreate finds the crash HTML in
                // it.
                getIntent().putExtra(CRASH_PAGE, "<html><body style=\"margin:0;background:#0E141B;color:#F0EDE2;"
                        + "display:flex;align-items:center;justify-content:center;height:100%;"
                        + "font-family:sans-serif\"><div style=\"text-align:center\">"
                        + "<p style=\"font-size:18px;letter-spacing:2px\">引擎崩了</p>"
                        + "<p style=\"color:#8B94A6;font-size:12.5px;margin-top:8px\">重新加载即可继续</p>"
                        + "<button onclick=\"location.href='" + BASE_URL + "'\" "
                        + "style=\"margin-top:18px;padding:10px 30px;font-size:14px;letter-spacing:3px;"
                        + "border:1px solid #F2C14E;background:transparent;color:#F2C14E;border-radius:999px\">"
                        + "重试</button></div></body></html>");
                recreate();
                // Returning true reports the crash as handled; returning false lets the system
                // kill the app process.
                return true;
            }
        });

        // The extra is removed right after it is read, so the crash page shows once and any later
        // recreation loads the home URL again.
        String crashPage = getIntent().getStringExtra(CRASH_PAGE);
        getIntent().removeExtra(CRASH_PAGE);
        // 带 ?v=versionName 构成新 URL，绕过 HTTP cache
        if (crashPage != null) webView.loadData(crashPage, "text/html", "utf-8");
        else webView.loadUrl(BASE_URL + "?v=" + appVersion());

        // 延迟 1.5s 后台跑一次静默更新检查
        webView.postDelayed(new Runnable() {
            @Override public void run() {
                // Runs with false, the silent check; updater is null if onDestroy ran within the
                // 1.5 s delay.
                if (updater != null) updater.check(false);
            }
        }, 1500L);

        hideSystemBars();
    }

    /** JS 桥：打开外部 http(s) 链接；也供 Web 端读取当前版本 / 手动触发更新检查 */
    private class JsBridge {
        @JavascriptInterface
        public void openLink(String url) {
            if (url == null) return;
            String raw = url.trim();
            if (!raw.startsWith("https://") && !raw.startsWith("http://")) return;
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(raw));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure such as no app able to handle the URL is swallowed, so the page gets
                // no error.
                startActivity(it);
            } catch (Throwable ignore) {}
        }

        @JavascriptInterface
        public String getVersion() {
            return UpdateManager.currentVersionName(MainActivity.this);
        }

        @JavascriptInterface
        public int getVersionCode() {
            return UpdateManager.currentVersionCode(MainActivity.this);
        }

        @JavascriptInterface
        public void checkUpdate() {
            // true asks for the user-requested check rather than the silent startup one.
            if (updater != null) updater.check(true);
        }

        @JavascriptInterface
        public String getUpdateState() {
            // Hand-written answer for after onDestroy: not checked, no update, empty version.
            if (updater == null) return "{\"checked\":false,\"has\":false,\"version\":\"\"}";
            return updater.stateJson();
        }
    }

    /** 当前 versionName，拼到首页 URL 上；读取失败时返回 "1" */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            // Fallback version string for the ?v= query when the package info can't be read.
            return "1";
        }
    }

    /** 把更新状态主动推送给 Web 端，让「检查更新」按钮即时出现/消失 */
    private void pushUpdateState(final boolean has, final String version) {
        if (webView == null) return;
        // For has=true and version "v2" this builds
        // window.__ngUpdate&&window.__ngUpdate(true,"v2"); the && guard avoids a script error when
        // the page hasn't defined the callback, and JSONObject.quote escapes quotes in the tag.
        final String js = "window.__ngUpdate&&window.__ngUpdate("
                + (has ? "true" : "false") + ","
                + JSONObject.quote(version) + ")";
        try {
            // Any exception from evaluateJavascript is swallowed, so a failed push leaves the page
            // state unchanged.
            webView.evaluateJavascript(js, null);
        } catch (Throwable ignore) {}
    }

    /** 沉浸模式：隐藏系统栏 */
    private void hideSystemBars() {
        View decor = getWindow().getDecorView();
        // From API 30 on, only the hide flags are set and both bars are painted the page
        // background colour. Earlier levels also add the layout flags that extend content under
        // the bars.
        if (Build.VERSION.SDK_INT >= 30) {
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setStatusBarColor(0xFF0E141B);
            getWindow().setNavigationBarColor(0xFF0E141B);
        } else {
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /** SPA 单页语义：
     *  - 首页 → 两次返回退出应用
     *  - 其他页 → 两次返回重新加载首页
     *  两次间隔 < 2000ms */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        String cur = webView.getUrl();
        boolean onHome = cur != null && cur.contains(HOST)
            && (cur.contains("index.html") || cur.endsWith("/"));
        long now = System.currentTimeMillis();
        // With the first press at 10000 ms and the second at 11500 ms, 1500 < 2000, so the action
        // runs. Resetting to 0 makes a third press start a new pair. A second press at 12500 ms
        // would only show the toast again.
        if (now - lastBackPress < 2000L) {
            lastBackPress = 0L;
            if (onHome) {
                finish();
            } else {
                // 重新拼带版本号的 URL，防止 HTTP cache 把 SPA 带回旧版首页
                webView.loadUrl(BASE_URL + "?v=" + appVersion());
            }
            return;
        }
        lastBackPress = now;
        Toast.makeText(this,
            onHome ? "再按一次退出牛鬼" : "再按一次返回大厅",
            Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // webView is null after a render crash, until recreate() builds a new one.
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // 可能刚从「安装包授权」/「允许安装未知应用」回来，自动续跑 pending 安装
        if (updater != null) updater.resumePendingInstall();
    }

    /** 权限回调 → 转给 UpdateManager */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes and results are passed on unchanged; UpdateManager decides which codes it
        // owns.
        if (updater != null) updater.onPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Nulling updater makes the delayed check and any later bridge calls skip it.
        if (updater != null) {
            updater.destroy();
            updater = null;
        }
        if (webView != null) {
            // Pending loads are stopped before the WebView is destroyed.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** 把 game.local 上的路径映射到 assets/game/* 物理路径，并按扩展名返回 MIME */
    static final class AssetInterceptor {
        static WebResourceResponse tryIntercept(Context ctx, Uri uri) {
            if (uri == null) return null;
            String host = uri.getHost();
            if (!HOST.equals(host)) return null;

            String path = uri.getPath();
            if (path == null || path.length() == 0) path = "/index.html";
            while (path.startsWith("/")) path = path.substring(1);
            if (path.length() == 0) path = "index.html";

            String assetPath = ASSET_ROOT + (path.endsWith("/") ? path + "index.html" : path);
            try {
                // A missing asset makes open throw IOException, which leads to the 404 branch. On
                // success the open stream is handed to the WebView as the response body.
                InputStream in = ctx.getAssets().open(assetPath);
                String mime = mimeFor(assetPath);
                Map<String, String> headers = new HashMap<>();
                // 显式禁止缓存，配合 ?v=versionName 防止 WebView 留住旧版 HTML/JS
                headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
                headers.put("Pragma", "no-cache");
                // A wildcard origin lets game.local pages fetch each other's assets without CORS
                // rejection.
                headers.put("Access-Control-Allow-Origin", "*");
                // The utf-8 encoding is declared on every response, binary types included.
                return new WebResourceResponse(mime, "utf-8", 200, "OK", headers, in);
            } catch (IOException e) {
                // Returning an empty 404 instead of null stops the WebView from trying to fetch
                // game.local over the network.
                return new WebResourceResponse(
                    "text/plain", "utf-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
            }
        }

        private static String mimeFor(String p) {
            int dot = p.lastIndexOf('.');
            // The extension is taken from the last dot in the whole path and lowercased, so
            // game/img/B.PNG gives .png and image/png. For game/v1.0/readme the suffix is
            // .0/readme, which matches no case and falls to the default.
            String ext = dot >= 0 ? p.substring(dot).toLowerCase() : "";
            switch (ext) {
                case ".html": return "text/html";
                case ".js":   return "text/javascript";
                case ".css":  return "text/css";
                case ".json": return "application/json";
                case ".wav":  return "audio/wav";
                case ".mp3":  return "audio/mpeg";
                case ".ogg":  return "audio/ogg";
                case ".png":  return "image/png";
                case ".jpg":
                case ".jpeg": return "image/jpeg";
                case ".svg":  return "image/svg+xml";
                case ".ico":  return "image/x-icon";
                case ".wasm": return "application/wasm";
                case ".nnue": return "application/octet-stream";
                default:      return "application/octet-stream";
            }
        }
    }
}
