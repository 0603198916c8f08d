/*
 * Checks the start-up hand-off. At first the splash shows, the web view container is gone, and the
 * bundled index.html loads into a WebViewExtended. The web app's didFinishLoad call then swaps the
 * two views and gets a null success.
 */
package uy.com.zalrolio.icbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startShowsTheSplashLoadsTheWebAppAndRevealsItOnDidFinishLoad() {
        Bridge bridge = new Bridge();
        View container = bridge.activity.findViewById(R.id.main_webViewContainer);
        View splash = bridge.activity.findViewById(R.id.main_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(bridge.webView instanceof WebViewExtended);
        assertEquals("file:///android_asset/index.html", bridge.web().getLastLoadedUrl());

        String js = bridge.call("didFinishLoad", "{'callbackId':1,'preventBackgroundScreenshot':false}");

        // didFinishLoad answers directly from call rather than later through the web view.
        assertEquals(Bridge.success(1, "null"), js);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
    }
}
