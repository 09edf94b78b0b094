package com.lornevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** 启动器：代替 Android 宿主创建 MainActivity，打印应用显示的内容。mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(webView(activity));
        String url = web.getLastLoadedUrl();
        WebResourceResponse page = MainActivity.AssetInterceptor.tryIntercept(activity, Uri.parse(url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> web.getLastEvaluatedJavascript() != null);
        System.out.println("WebView 加载：" + url);
        System.out.println("页面响应：" + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("推送给页面：" + web.getLastEvaluatedJavascript());
        System.out.println("NativeBridge.getUpdateState()：" + bridge(activity, "getUpdateState"));
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** 像页面里的 JS 那样调用 NativeBridge 的方法 */
    static Object bridge(Activity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("NativeBridge");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** 跑主线程消息直到 done，最多约 5s */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
