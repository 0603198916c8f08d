/*
 * Tests bridge calls that depend on device features, permissions, sensors, dialogs or other
 * activities, along with the InlineBrowser, ScanQr and ShareProvider pieces they use. Permission
 * prompts are answered by answerPermission, which feeds a result back the way Android does and
 * returns the script that followed. Features and fingerprints are switched on through Robolectric
 * shadows before the call that checks them. Timed behaviour is driven in two ways: idleFor
 * advances the main looper's clock, while getCurrentLocation and the ShareProvider test sleep in
 * real time, about twenty and ten seconds.
 */
package uy.com.zalrolio.icbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.com.zalrolio.icbanking.Bridge.error;
import static uy.com.zalrolio.icbanking.Bridge.install;
import static uy.com.zalrolio.icbanking.Bridge.success;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Bridge bridge = new Bridge();

    /** Answers the permission request that the last bridge call made, as Android does. */
    private String answerPermission(boolean granted) {
        // When the answer is a grant, the permission is granted first, so later permission checks
        // see it.
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(bridge.activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The result carries one entry per answer, so this helper assumes the call asked for a
        // single permission.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // Delivers the result under the who-string the platform uses for permission requests, so
        // the activity handles it as a permission answer, not as an activity result.
        shadowOf(bridge.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        Bridge.idle();
        return bridge.web().getLastEvaluatedJavascript();
    }

    /**
     * Advances the main looper's clock, so delayed posts run without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Without the compass feature the call fails at once with deviceDoesNotHaveCompass, before any
     * camera request. With compass and accelerometer it asks for the camera, and a denial answers
     * deviceCameraAccessNotAuthorized.
     */
    @Test public void openAugmentedReality() {
        String ar = "{'callbackId':1,'pointsOfInterest':[{'name':'Branch','latitude':-34.9,'longitude':-56.2}],"
                + "'radius':{'min':1,'max':20,'initial':5}}";
        assertEquals(error(1, "'deviceDoesNotHaveCompass'"), bridge.call("openAugmentedReality", ar));
        shadowOf(bridge.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(bridge.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        bridge.call("openAugmentedReality", ar);
        assertEquals(error(1, "'deviceCameraAccessNotAuthorized'"), answerPermission(false));

        // With the maps package registered, each point's webpage becomes a directions address with
        // daddr at six decimals, followed by a $$packageName suffix naming that package.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps")).setPackage("com.google.android.apps.maps"), "com.google.android.apps.maps");
        bridge.call("openAugmentedReality", ar);
        assertEquals(success(1, "null"), answerPermission(true));
        Intent mixView = bridge.nextStarted();
        assertEquals("org.mixare.MixView", mixView.getComponent().getClassName());
        // The JSON is compared after turning double quotes into single ones. Each point gets its
        // list position as id, elevation 0 and has_detail_page 1.
        assertEquals("{'results':[{'id':0,'title':'Branch','lat':-34.9,'lng':-56.2,'elevation':0,'has_detail_page':1,"
                + "'webpage':'https://maps.google.com/maps?daddr=-34.900000,-56.200000$$packageName=com.google.android.apps.maps'}]}",
                mixView.getStringExtra("pointsOfInterest").replace('"', '\''));
        // Max and initial radius are passed on as float extras, so 20 and 5 arrive as 20f and 5f.
        assertEquals(20f, mixView.getFloatExtra("maxRadius", 0), 0);
        assertEquals(5f, mixView.getFloatExtra("initialRadius", 0), 0);
    }

    private DatePickerDialog openDatePicker() {
        // GregorianCalendar months start at 0, so 0 is the first month and 11 the last. The
        // initial value includes a time of day, while min and max are whole days.
        long initial = new GregorianCalendar(2026, 0, 15, 13, 30).getTimeInMillis();
        long min = new GregorianCalendar(2026, 0, 1).getTimeInMillis(), max = new GregorianCalendar(2026, 11, 31).getTimeInMillis();
        // The three titles are tested below as positive, neutral and negative buttons.
        bridge.call("promptDate", "{'callbackId':2,'initialValue':" + initial + ",'minValue':" + min + ",'maxValue':" + max
                + ",'buttons':['Set','Clear','Cancel']}");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(min, dialog.getDatePicker().getMinDate());
        assertEquals(max, dialog.getDatePicker().getMaxDate());
        return dialog;
    }

    private String press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Bridge.idle();
        return bridge.web().getLastEvaluatedJavascript();
    }

    /**
     * Set answers the picked day at midnight, so the initial 13:30 time of day is dropped.
     */
    @Test public void promptDate() {
        long day = new GregorianCalendar(2026, 0, 15).getTimeInMillis();
        assertEquals(success(2, "{'value':" + day + "}"), press(openDatePicker(), DialogInterface.BUTTON_POSITIVE));

        DatePickerDialog dialog = openDatePicker();
        // Changing the date notifies the page at once through notifyCallback with the same id,
        // before any button is pressed. Set then answers the changed day.
        dialog.getDatePicker().updateDate(2026, 1, 2);
        long changed = new GregorianCalendar(2026, 1, 2).getTimeInMillis();
        assertEquals("window.globalBridge && window.globalBridge.notifyCallback(2, {\"value\":" + changed + "})",
                bridge.web().getLastEvaluatedJavascript());
        assertEquals(success(2, "{'value':" + changed + "}"), press(dialog, DialogInterface.BUTTON_POSITIVE));

        // Clear answers value null, while Cancel answers the original initial value with its time
        // of day intact.
        assertEquals(success(2, "{'value':null}"), press(openDatePicker(), DialogInterface.BUTTON_NEUTRAL));
        assertEquals(success(2, "{'value':" + new GregorianCalendar(2026, 0, 15, 13, 30).getTimeInMillis() + "}"),
                press(openDatePicker(), DialogInterface.BUTTON_NEGATIVE));
    }

    /**
     * Builds a current location with a fixed longitude, so replies differ only by latitude, and
     * that shows which location was chosen.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-56.2);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test public void getCurrentLocation() throws Exception {
        // Clears the static LocationManager field of LocationManagerHelper, since static values
        // can persist between tests that run in one sandbox.
        ReflectionHelpers.setStaticField(LocationManagerHelper.class, "_LocationManager", null);
        LocationManager locationManager = (LocationManager) bridge.activity.getSystemService(Context.LOCATION_SERVICE);
        bridge.call("getCurrentLocation", "{'callbackId':3}");
        // A denied permission answers notAuthorized. Once it is granted, both providers off
        // answers locationServicesDisabled.
        assertEquals(error(3, "'notAuthorized'"), answerPermission(false));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge.call("getCurrentLocation", "{'callbackId':3}");
        assertEquals(error(3, "'locationServicesDisabled'"), answerPermission(true));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With only GPS on, a location that arrives during the call is answered at once.
        bridge.call("getCurrentLocation", "{'callbackId':4}");
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, -34.1));
        Bridge.idle();
        assertEquals(success(4, "{'latitude':-34.1,'longitude':-56.2}"), bridge.web().getLastEvaluatedJavascript());

        // GPS alone, no fix: the last known one at 20 s. GPS and network: the network fix at 10 s.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -34.3));
        // Call 5 starts with only GPS on, while calls 6 and 7 start with network on too, and all
        // three stay pending together.
        bridge.call("getCurrentLocation", "{'callbackId':5}");
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long start = System.currentTimeMillis();
        bridge.call("getCurrentLocation", "{'callbackId':6}");
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -34.2));
        // Call 7 starts after the -34.2 network location, and it is later answered with a newer
        // one, not with that.
        bridge.call("getCurrentLocation", "{'callbackId':7}");
        Bridge.idle();
        // Before any wait ends, none of the three pending calls has answered.
        assertNull(bridge.web().getLastEvaluatedJavascript());
        // Sleeps in real time until 10.5 s after call 6 started, half a second past its wait, then
        // drains the looper so the timed answer runs.
        Thread.sleep(start + 10500 - System.currentTimeMillis());
        Bridge.idle();
        assertEquals(success(6, "{'latitude':-34.2,'longitude':-56.2}"), bridge.web().getLastEvaluatedJavascript());
        // A network fix after the GPS wait is reported at once.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -34.4));
        Bridge.idle();
        assertEquals(success(7, "{'latitude':-34.4,'longitude':-56.2}"), bridge.web().getLastEvaluatedJavascript());
        // At 20.5 s, the GPS-only call 5 ends with the last known GPS location, -34.3, because no
        // GPS location arrived.
        Thread.sleep(start + 20500 - System.currentTimeMillis());
        Bridge.idle();
        assertEquals(success(5, "{'latitude':-34.3,'longitude':-56.2}"), bridge.web().getLastEvaluatedJavascript());
    }

    /**
     * Missing hardware and missing enrollment are success payloads, not errors. Answering null
     * takes the fingerprint feature, detected hardware and at least one enrolled fingerprint.
     */
    @Test public void biometrics() {
        String can = "{'callbackId':7}";
        assertEquals(success(7, "{'error':'touchIDNotAvailable'}"), bridge.call("canAuthenticateWithBiometrics", can));
        shadowOf(bridge.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(bridge.activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        assertEquals(success(7, "{'error':'touchIDNotEnrolled'}"), bridge.call("canAuthenticateWithBiometrics", can));
        fingerprints.setDefaultFingerprints(1);
        assertEquals(success(7, "null"), bridge.call("canAuthenticateWithBiometrics", can));

        // A failed read shows the statusError text, and the statusHint text is back within 1.6 s
        // of looper time. A success shows statusSuccess, and the success callback has run within a
        // further 1.3 s.
        View dialog = authenticate();
        TextView status = dialog.findViewById(R.id.fingerprint_dialog_top_container_status);
        fingerprints.authenticationFails();
        assertEquals("Not recognised", status.getText().toString());
        idleFor(1600);
        assertEquals("Touch the sensor", status.getText().toString());
        fingerprints.authenticationSucceeds();
        assertEquals("Recognised", status.getText().toString());
        idleFor(1300);
        assertEquals(success(8, "null"), bridge.web().getLastEvaluatedJavascript());

        authenticate();
        // The pending fingerprint callback is read from a static field of the shadow, so a lockout
        // error can be delivered to it directly.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // The lockout answer, touchIDLockout, is read after 1.6 s of looper time.
        idleFor(1600);
        assertEquals(error(8, "'touchIDLockout'"), bridge.web().getLastEvaluatedJavascript());

        // Cancel answers userCancel and the enter-password button answers userFallback, both
        // without the looper being advanced. showFallback true makes the password button visible.
        authenticate().findViewById(R.id.fingerprint_dialog_buttons_container_cancel).performClick();
        assertEquals(error(8, "'userCancel'"), bridge.web().getLastEvaluatedJavascript());
        View fallback = authenticate().findViewById(R.id.fingerprint_dialog_buttons_container_enter_password);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        fallback.performClick();
        assertEquals(error(8, "'userFallback'"), bridge.web().getLastEvaluatedJavascript());
    }

    /**
     * Starts authentication with every dialog text set, and returns the root of the dialog's view
     * so its parts can be found by id.
     */
    private View authenticate() {
        bridge.call("authenticateWithBiometrics", "{'callbackId':8,'title':'Sign in','message':'Use your finger','cancel':'Cancel',"
                + "'statusHint':'Touch the sensor','enterPassword':'Password','statusSuccess':'Recognised',"
                + "'statusError':'Not recognised','showFallback':true}");
        return ShadowDialog.getLatestDialog().findViewById(R.id.fingerprint_dialog_top_container_status).getRootView();
    }

    /**
     * Camera denial answers deviceCameraAccessNotAuthorized. Granting the camera with no capture
     * app registered answers generic.
     */
    @Test public void takePicture() {
        bridge.call("takePicture", "{'callbackId':9}");
        assertEquals(error(9, "'deviceCameraAccessNotAuthorized'"), answerPermission(false));
        bridge.call("takePicture", "{'callbackId':9}");
        assertEquals(error(9, "'generic'"), answerPermission(true));

        // Granted up front, so the following calls go straight to the capture intent with no
        // prompt to answer.
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera.app");
        bridge.call("takePicture", "{'callbackId':9}");
        Intent capture = bridge.nextStarted();
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The capture result returns a 2×2 bitmap in the data extra, and the reply carries it
        // re-encoded as Base64 under image.
        shadowOf(bridge.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", image));
        // The regex pulls the image string out of the reply script and removes the escaped
        // newlines that Base64.DEFAULT wraps into. The first two decoded bytes are then checked
        // against the JPEG start marker.
        byte[] jpeg = Base64.decode(bridge.web().getLastEvaluatedJavascript().replaceAll(".*\"image\":\"([^\"]*)\".*", "$1").replace("\\n", ""), Base64.DEFAULT);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        bridge.call("takePicture", "{'callbackId':10}");
        // A cancelled capture answers success with null, not an error.
        shadowOf(bridge.activity).receiveResult(bridge.nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals(success(10, "null"), bridge.web().getLastEvaluatedJavascript());
    }

    @Test public void scanQr() {
        String scan = "{'callbackId':11,'headerText':'Scan','footerText':'Point at the code','scanQR':'QR','activation':'Activate'}";
        // Camera denial here answers cameraAccessDenied, a different code from the one takePicture
        // answers.
        bridge.call("ScanQr", scan);
        assertEquals(error(11, "'cameraAccessDenied'"), answerPermission(false));

        bridge.call("ScanQr", scan);
        answerPermission(true);
        Intent scanIntent = bridge.nextStarted();
        // The scanner is built separately from the intent MainActivity started, and its result is
        // handed back by hand through receiveResult.
        ScanQr scanner = Robolectric.buildActivity(ScanQr.class, scanIntent).setup().get();
        assertEquals("Scan", ((TextView) scanner.findViewById(R.id.headerText)).getText().toString());
        assertEquals("Point at the code", ((TextView) scanner.findViewById(R.id.footerText)).getText().toString());
        DecoratedBarcodeView barcode = scanner.findViewById(R.id.dbv_barcode);
        // The decode callback is read from the barcode view's callback field, so a decoded QR
        // result can be fed in without a camera.
        BarcodeCallback decoded = ReflectionHelpers.getField(barcode.getBarcodeView(), "callback");
        decoded.barcodeResult(new BarcodeResult(new Result("coupon=ABC", null, null, BarcodeFormat.QR_CODE), null));
        // A decoded code finishes the scanner at once, and MainActivity answers the decoded text
        // under code.
        assertTrue(scanner.isFinishing());
        shadowOf(bridge.activity).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(success(11, "{'code':'coupon=ABC'}"), bridge.web().getLastEvaluatedJavascript());

        ScanQr back = Robolectric.buildActivity(ScanQr.class, scanIntent).setup().get();
        // Leaving through the back arrow answers noQrScanned as an error.
        back.findViewById(R.id.backArrow).performClick();
        shadowOf(bridge.activity).receiveResult(scanIntent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertEquals(error(11, "'noQrScanned'"), bridge.web().getLastEvaluatedJavascript());
    }

    /**
     * InlineBrowser loads the url extra and shows the spinner while hiding refresh during a load.
     * Its back, forward and refresh buttons call the WebView's history and reload methods once
     * each.
     */
    @Test public void inlineBrowser() {
        String url = "https://bank.example/help";
        CookieManager.getInstance().setCookie(url, "session=1");
        Intent intent = new Intent(bridge.activity, InlineBrowser.class).putExtra("url", url).putExtra("deleteCookiesOnClose", true);
        InlineBrowser browser = Robolectric.buildActivity(InlineBrowser.class, intent).setup().get();
        WebView webView = browser.findViewById(R.id.inlineBrowser_webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        View spinner = browser.findViewById(R.id.inlineBrowser_spinner), refresh = browser.findViewById(R.id.inlineBrowser_refresh);
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Two history entries are pushed, so the back button has an earlier page to go to.
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).pushEntryToHistory("https://bank.example/other");
        browser.findViewById(R.id.inlineBrowser_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        browser.findViewById(R.id.inlineBrowser_forward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // ERROR_TIMEOUT shows an alert with the timeout string, and its neutral button finishes
        // the browser. With deleteCookiesOnClose, the session cookie is gone afterwards.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", url);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.inline_browser_error_timeout), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Bridge.idle();
        assertTrue(browser.isFinishing());
        // String.valueOf turns a null cookie string into text, so contains still works once every
        // cookie is removed.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(url)).contains("session=1"));

        InlineBrowser untrusted = Robolectric.buildActivity(InlineBrowser.class, intent).setup().get();
        WebView untrustedView = untrusted.findViewById(R.id.inlineBrowser_webView);
        // The handler is built by reflection through its constructor. An untrusted certificate
        // then takes the same alert-then-finish path as a load error.
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        shadowOf(untrustedView).getWebViewClient().onReceivedSslError(untrustedView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Bridge.idle();
        assertTrue(untrusted.isFinishing());
    }

    /**
     * The query row has four columns. _data and mime_type answer as LegacyCompatCursorWrapper
     * does: _data is null, and mime_type matches the .pdf name.
     */
    @Test public void shareProviderNamesAndDeletesItsFiles() throws Exception {
        Uri uri = ShareProvider.getUriForFile(bridge.activity, "statement.pdf", Base64.encodeToString(new byte[] { 1 }, Base64.NO_WRAP));
        try (Cursor cursor = bridge.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("statement.pdf", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            assertNull(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
            assertEquals("application/pdf", cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
            assertEquals(4, cursor.getColumnCount());
        }

        // The file lives in the files folder of the cache directory, named by the URI's last path
        // segment.
        File file = new File(new File(bridge.activity.getCacheDir(), "files"), uri.getLastPathSegment());
        assertTrue(file.exists());
        // After a resume, the file still exists at 9 s and is gone by 10.5 s, counted from the
        // resume. Both sleeps are real time.
        long resumed = System.currentTimeMillis();
        bridge.controller.pause().resume();
        Thread.sleep(9000);
        assertTrue(file.exists());
        Thread.sleep(resumed + 10500 - System.currentTimeMillis());
        assertFalse(file.exists());
    }
}
