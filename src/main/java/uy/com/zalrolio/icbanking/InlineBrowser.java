/*
 * Full-screen activity that loads the url from its extras into a WebView with back, forward,
 * refresh and close controls. A spinner takes the refresh button's place while a page loads. Any
 * load or certificate error shows an alert whose OK button closes the screen. Every way of closing
 * (the close button, the back key or an alert) goes through one method, which can delete the
 * cookies for the starting url and plays a slide-down exit animation.
 */
package uy.com.zalrolio.icbanking;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class InlineBrowser extends Activity {
    private boolean _deleteCookiesOnClose;
    private String _url;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The extras must be present; the url is loaded as given and is used again on close to
        // find the cookies to delete.
        _url = extras.getString("url");
        _deleteCookiesOnClose = extras.getBoolean("deleteCookiesOnClose");

        setContentView(R.layout.activity_inline_browser);

        final WebView webView = (WebView)findViewById(R.id.inlineBrowser_webView);
        Button closeButton = (Button)findViewById(R.id.inlineBrowser_close);
        Button backButton = (Button)findViewById(R.id.inlineBrowser_back);
        Button forwardButton = (Button)findViewById(R.id.inlineBrowser_forward);
        final Button refreshButton = (Button)findViewById(R.id.inlineBrowser_refresh);
        final ProgressBar spinner = (ProgressBar)findViewById(R.id.inlineBrowser_spinner);

        WebSettings webSettings = webView.getSettings();
        // Pages fit the screen width and zoom by pinch; the on-screen zoom controls are hidden
        // only where the API exists, from Honeycomb on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                refreshButton.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                spinner.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a timeout has its own message; every other error code shows the generic
                // text.
                if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                    alert(getString(R.string.inline_browser_error_timeout));
                } else {
                    alert(getString(R.string.inline_browser_error_generic));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificado inválido: se cancela la conexión
                handler.cancel();
                alert(getString(R.string.inline_browser_error_generic));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link loading inside this WebView.
                return false;
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing at the start of the history, so this button never leaves the
                // screen; only close and the system back key do.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        webView.loadUrl(_url);
    }

    @Override
    public void onBackPressed() {
        // The system back key closes the screen and does not step back through the page history.
        close();
    }

    private void close() {
        if (_deleteCookiesOnClose) {
            // Uses the starting url, not the page currently shown, to choose which cookies to
            // delete.
            WebViewExtended.deleteCookies(this, _url);
        }

        finish();
        // Called right after finish so the exit uses the slide-down animation and not the default
        // one.
        overridePendingTransition(R.anim.none, R.anim.slide_out_down);
    }

    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Outside touches do not dismiss the alert, and its OK button closes the whole screen, not
        // just the alert.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
