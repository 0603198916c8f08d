package uy.com.zalrolio.icbanking;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: MainActivity created and set going by its host, Robolectric, as
 * Android starts it; prints what it shows and loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Bridge bridge = new Bridge();
        View splash = bridge.activity.findViewById(R.id.main_splash);
        System.out.println("MainActivity started: " + bridge.activity.getTitle());
        System.out.println("shows: splash " + (splash.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + ", web view " + bridge.webView.getClass().getSimpleName());
        System.out.println("loads: " + bridge.web().getLastLoadedUrl());
        System.out.println("didFinishLoad answers: "
                + bridge.call("didFinishLoad", "{'callbackId':1,'preventBackgroundScreenshot':false}"));
    }
}
