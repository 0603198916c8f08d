package uy.com.zalrolio.icbanking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Starts the real MainActivity and drives the web app's side of the URL bridge: a call loads
 * "method:" + URL-encoded JSON through MainActivity's own WebViewClient, and the answer is the
 * JavaScript that MainActivity ran in its WebViewExtended.
 */
class Bridge {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    Bridge() {
        this(Robolectric.buildActivity(MainActivity.class));
    }

    Bridge(ActivityController<MainActivity> controller) {
        try {
            // FileProvider caches its roots per authority in a static field, and every test has
            // its own data folder.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        this.controller = controller.setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.main_webViewContainer)).getChildAt(0);
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Sends a bridge call ('quotes' stand for JSON's) and returns the JavaScript it ran, or null. */
    String call(String method, String json) {
        webView.evaluateJavascript(null, null);
        web().getWebViewClient().shouldOverrideUrlLoading(webView,
                method + ":" + URLEncoder.encode(json.replace('\'', '"'), StandardCharsets.UTF_8));
        idle();
        return web().getLastEvaluatedJavascript();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent inside a chooser. */
    static Intent chosen(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Makes an app of that package answer the intent. */
    static void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String success(long id, String result) {
        return "window.globalBridge && window.globalBridge.successCallback(" + id + ", " + result.replace('\'', '"') + ")";
    }

    static String error(long id, String code) {
        return "window.globalBridge && window.globalBridge.errorCallback(" + id + ", " + code.replace('\'', '"') + ")";
    }
}
