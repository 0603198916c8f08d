package uy.com.zalrolio.icbanking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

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
        this.controller = controller.setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.main_webViewContainer)).getChildAt(0);
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Sends a bridge call and returns the JavaScript it ran, or null when it ran none. */
    String call(String method, String json) {
        webView.evaluateJavascript(null, null);
        try {
            web().getWebViewClient().shouldOverrideUrlLoading(webView, method + ":" + URLEncoder.encode(json, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        idle();
        return web().getLastEvaluatedJavascript();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String success(long id, String result) {
        return "window.globalBridge && window.globalBridge.successCallback(" + id + ", " + result + ")";
    }

    static String error(long id, String code) {
        return "window.globalBridge && window.globalBridge.errorCallback(" + id + ", " + code + ")";
    }
}
