package uy.com.zalrolio.icbanking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView for the bundled web app: JavaScript and DOM storage on, scripts run in the page, and
 * pause/resume that can leave the process-wide WebView timers running.
 */
public class WebViewExtended extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public WebViewExtended(Context context) {
        super(context);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    public void executeJavaScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Timers are shared by every WebView of the process, so they are paused only when asked.
     */
    public void pause(boolean pauseTimers) {
        onPause();
        if (pauseTimers) {
            pauseTimers();
        }
    }

    public void resume(boolean resumeTimers) {
        onResume();
        if (resumeTimers) {
            resumeTimers();
        }
    }

    public static void deleteCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Empties, then expires, every cookie that the URL sends, as a host cookie and as a domain
     * cookie of its host.
     */
    public static void deleteCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return;
        }

        String host = Uri.parse(url).getHost();
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=", 2)[0].trim();
            cookieManager.setCookie(url, name + "=");
            cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            cookieManager.setCookie(url, name + "=; Domain=" + host + "; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }
}
