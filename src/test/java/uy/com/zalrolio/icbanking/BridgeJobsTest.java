/*
 * Tests the bridge calls of MainActivity that need no sensor or permission. Each test sends calls
 * through its own Bridge and checks either the success or error callback script that ran, or the
 * intent, dialog, window, clipboard or shortcut change that followed. Android services here are
 * Robolectric shadows. Tests therefore register handler apps with install or installViewer before
 * a call that needs one. They use nativeBridge to stage data through the JavaScript interface
 * before the bridge call that reads it.
 */
package uy.com.zalrolio.icbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.com.zalrolio.icbanking.Bridge.chosen;
import static uy.com.zalrolio.icbanking.Bridge.error;
import static uy.com.zalrolio.icbanking.Bridge.install;
import static uy.com.zalrolio.icbanking.Bridge.success;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own MainActivity
     * through a fresh Bridge.
     */
    private final Bridge bridge = new Bridge();

    /**
     * Invokes a method of the page-facing JavaScript interface the way the page would. With no
     * argument the method is looked up with no parameters, otherwise with one String, so at most
     * one argument is supported.
     */
    private void nativeBridge(String method, String... arg) throws Exception {
        Object nativeBridge = bridge.web().getJavascriptInterface("$$nativeBridge");
        Method m = nativeBridge.getClass().getMethod(method, arg.length == 0 ? new Class[0] : new Class[] { String.class });
        m.setAccessible(true);
        m.invoke(nativeBridge, (Object[]) arg);
    }

    /**
     * Back and menu keys are expected to become page callbacks. Long clicks return true, meaning
     * consumed, except between the extended input's focus and blur calls.
     */
    @Test public void keysLifecycleAndInputFocus() throws Exception {
        bridge.activity.onBackPressed();
        assertEquals("window.globalBridge && window.globalBridge.goBack()", bridge.web().getLastEvaluatedJavascript());
        assertTrue(bridge.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("window.globalBridge && window.globalBridge.showSettings()", bridge.web().getLastEvaluatedJavascript());

        View.OnLongClickListener longClick = bridge.web().getOnLongClickListener();
        assertTrue(longClick.onLongClick(bridge.webView));
        nativeBridge("onInputExtendedFocus");
        assertFalse(longClick.onLongClick(bridge.webView));
        nativeBridge("onInputExtendedBlur");
        assertTrue(longClick.onLongClick(bridge.webView));

        // The cookie is set after the pause, so only stop and destroy can have removed it before
        // the null check.
        bridge.controller.pause();
        assertTrue(bridge.web().wasOnPauseCalled());
        CookieManager.getInstance().setCookie("https://bank.example/", "session=1");
        bridge.controller.stop().destroy();
        assertNull(CookieManager.getInstance().getCookie("https://bank.example/"));
    }

    /**
     * A launch route from the push extra is loaded once as a hash route of the bundled page, and
     * later resumes must not replay it. A view intent delivered while paused is forwarded as
     * goToUrl on the next resume, again only once.
     */
    @Test public void pushUrlAndViewUrlAreUsedOnce() {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("pushNotificationUrl", "accounts/12");
        Bridge pushed = new Bridge(Robolectric.buildActivity(MainActivity.class, push));
        // The extra accounts/12 is appended after '#/' to the asset page's address.
        assertEquals("file:///android_asset/index.html#/accounts/12", pushed.web().getLastLoadedUrl());
        pushed.call("didFinishLoad", "{'callbackId':1,'preventBackgroundScreenshot':false}");
        // Resets the last evaluated script to null, so the null check below shows the resume ran
        // nothing.
        pushed.webView.evaluateJavascript(null, null);
        pushed.controller.pause().resume();
        assertNull(pushed.web().getLastEvaluatedJavascript());

        // The scheme is dropped: the view intent's path reaches the page as route cards/3, passed
        // to goToUrl as a JSON string.
        pushed.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("icbanking://cards/3"))).resume();
        assertEquals("window.globalBridge && window.globalBridge.goToUrl(\"cards/3\")", pushed.web().getLastEvaluatedJavascript());
        pushed.webView.evaluateJavascript(null, null);
        pushed.controller.pause().resume();
        assertNull(pushed.web().getLastEvaluatedJavascript());
    }

    /**
     * didFinishLoad answers success with null and applies its options: preventBackgroundScreenshot
     * sets FLAG_SECURE, and the header color becomes the status bar color.
     */
    @Test public void didFinishLoadThemeLogAndTopLevel() {
        String color = "'headerBackgroundColor':{'alpha':1,'red':20,'green':82,'blue':59}";
        assertEquals(success(4, "null"), bridge.call("didFinishLoad", "{'callbackId':4,'preventBackgroundScreenshot':true," + color + "}"));
        assertTrue((bridge.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Channels pack as ARGB: alpha 1 gives 0xFF, red 20 is 0x14, green 82 is 0x52 and blue 59
        // is 0x3B.
        assertEquals(0xFF14523B, bridge.activity.getWindow().getStatusBarColor());

        bridge.call("themeDidChange", "{'headerBackgroundColor':{'alpha':0.8,'red':255,'green':0,'blue':0}}");
        // Alpha 0.8 scales to 0.8 × 255 = 204, which is 0xCC. Red 255 is 0xFF, with green and blue
        // 0.
        assertEquals(0xCCFF0000, bridge.activity.getWindow().getStatusBarColor());

        bridge.call("log", "{'message':'hello','level':'warn'}");
        // Page logs are written under MainActivity's full class name as tag, and the level string
        // 'warn' becomes Log.WARN. This call is the first entry for that tag in this test.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(MainActivity.class.getName()).get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("hello", item.msg);

        // An empty argument is accepted for this call, which moves the task to the back rather
        // than finishing the activity.
        bridge.call("didReachTopLevelState", "");
        assertTrue(shadowOf(bridge.activity).isTaskMovedToBack());
    }

    /**
     * Inside the app, the address opens in InlineBrowser as the url parameter of a viewer address,
     * not as itself, and the cookie option is passed along as an extra.
     */
    @Test public void browseUrl() {
        bridge.call("browseUrl", "{'url':'https://bank.example/a.pdf','openInsideApp':true,'deleteCookiesOnClose':true}");
        Intent inside = bridge.nextStarted();
        assertEquals(InlineBrowser.class.getName(), inside.getComponent().getClassName());
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://bank.example/a.pdf", inside.getStringExtra("url"));
        assertTrue(inside.getBooleanExtra("deleteCookiesOnClose", false));

        // With openInsideApp false, a chooser around an ACTION_VIEW intent for the address is
        // started instead.
        bridge.call("browseUrl", "{'url':'https://bank.example/','openInsideApp':false}");
        Intent view = chosen(bridge.nextStarted());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example/", view.getDataString());
    }

    /**
     * sendMail answers error while nothing handles a mailto SENDTO intent, and success once
     * install registers a handler. The mail address is the scheme-specific part of the chosen
     * intent's data.
     */
    @Test public void sendMailAndTelephone() {
        String mail = "{'callbackId':5,'mailAddress':'help@bank.example'}";
        assertEquals(error(5, "null"), bridge.call("sendMail", mail));
        install(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@bank.example", null)), "mail.app");
        assertEquals(success(5, "null"), bridge.call("sendMail", mail));
        assertEquals("help@bank.example", chosen(bridge.nextStarted()).getData().getSchemeSpecificPart());

        // callTelephone succeeds without any registered handler, and it only opens the dialer with
        // tel: followed by the number.
        assertEquals(success(6, "null"), bridge.call("callTelephone", "{'callbackId':6,'telephoneNumber':'1234'}"));
        Intent dial = chosen(bridge.nextStarted());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1234", dial.getDataString());
    }

    /**
     * An empty clipboard is reported as a success payload carrying emptyClipboard, not through the
     * error callback.
     */
    @Test public void clipboard() {
        ClipboardManager clipboard = (ClipboardManager) bridge.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(success(1, "{'error':'emptyClipboard'}"), bridge.call("pasteFromClipboard", "{'callbackId':1}"));
        assertEquals(success(2, "null"), bridge.call("copyToClipboard", "{'callbackId':2,'textToCopy':'UY 123'}"));
        assertEquals("UY 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(success(3, "{'pasteData':'UY 123'}"), bridge.call("pasteFromClipboard", "{'callbackId':3}"));
        // A clip made with newHtmlText is answered with mimeTypeNotSupported, even though it also
        // holds the text x.
        clipboard.setPrimaryClip(ClipData.newHtmlText("html", "x", "<b>x</b>"));
        assertEquals(success(4, "{'error':'mimeTypeNotSupported'}"), bridge.call("pasteFromClipboard", "{'callbackId':4}"));
    }

    /**
     * Opens an alert with the given button titles, then either taps the button named by which or
     * cancels the dialog when which is 0. It returns the script that followed. 0 is free for this
     * because the DialogInterface button constants are negative.
     */
    private String tapAlert(String buttons, int which) {
        bridge.call("alert", "{'callbackId':7,'title':'T','message':'M','buttons':" + buttons + "}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (which == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(which).performClick();
        }
        // Drains the main looper so that any answer posted there has run before the script is
        // read.
        Bridge.idle();
        return bridge.web().getLastEvaluatedJavascript();
    }

    /**
     * Buttons map from the end of the list: the last title sits on the positive button and the one
     * before it on neutral. So with A, B, C, neutral answers 1 and positive answers 2. Cancelling
     * answers index 0 whatever the count, and a lone OK on positive also answers 0.
     */
    @Test public void alertAnswersTheTappedButtonsIndex() {
        assertEquals(success(7, "{'buttonIndex':0}"), tapAlert("['OK']", DialogInterface.BUTTON_POSITIVE));
        assertEquals(success(7, "{'buttonIndex':0}"), tapAlert("['OK']", 0));
        assertEquals(success(7, "{'buttonIndex':0}"), tapAlert("['No','Yes']", 0));
        assertEquals(success(7, "{'buttonIndex':1}"), tapAlert("['A','B','C']", DialogInterface.BUTTON_NEUTRAL));
        assertEquals(success(7, "{'buttonIndex':2}"), tapAlert("['A','B','C']", DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The action menu is a platform AlertDialog list, not the support one that alert uses. A
     * picked row answers its position, and cancelling answers -1.
     */
    @Test public void showActionMenu() {
        String menu = "{'callbackId':8,'title':'Account','actions':['Copy','Share']}";
        bridge.call("showActionMenu", menu);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Position 1 is the second action, so the answer's actionIndex is 1.
        dialog.getListView().performItemClick(null, 1, 0);
        Bridge.idle();
        assertEquals(success(8, "{'actionIndex':1}"), bridge.web().getLastEvaluatedJavascript());

        bridge.call("showActionMenu", menu);
        ShadowDialog.getLatestDialog().cancel();
        Bridge.idle();
        assertEquals(success(8, "{'actionIndex':-1}"), bridge.web().getLastEvaluatedJavascript());
    }

    /**
     * The list keeps a fixed order of five names. With only the handler registered by installWaze,
     * two of them report available.
     */
    @Test public void directionsAppsStoreAndSettings() {
        assertEquals(success(9, "{'directionsApps':[{'name':'googleMaps','available':true},{'name':'hereWeGo','available':false},"
                + "{'name':'waze','available':true},{'name':'moovit','available':false},{'name':'citymapper','available':false}]}"),
                installWaze().call("getDirectionsApps", "{'callbackId':9}"));

        // Coordinates are printed with six decimals, so -34.9 becomes -34.900000. The intent names
        // the app's package and is started directly, without a chooser.
        bridge.call("openDirections", "{'directionsApp':'waze','latitude':-34.9,'longitude':-56.2}");
        Intent waze = bridge.nextStarted();
        assertEquals("waze://?ll=-34.900000,-56.200000&navigate=yes", waze.getDataString());
        assertEquals("com.waze", waze.getPackage());

        // With only a browser able to open the maps page, directions go through a chooser whose
        // selector carries CATEGORY_APP_BROWSER and whose data adds daddr.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps")), "browser.app");
        bridge.call("openDirections", "{'directionsApp':'googleMaps','latitude':-34.9,'longitude':-56.2}");
        Intent browser = chosen(bridge.nextStarted());
        assertEquals("https://maps.google.com/maps?daddr=-34.900000,-56.200000", browser.getDataString());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        // Once the maps package itself resolves the page, a call with no directionsApp is sent
        // straight to that package.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps")).setPackage("com.google.android.apps.maps"), "com.google.android.apps.maps");
        bridge.call("openDirections", "{'latitude':-34.9,'longitude':-56.2}");
        assertEquals("com.google.android.apps.maps", bridge.nextStarted().getPackage());

        // openApp keeps the web address while the named app's package is missing. Once that
        // package is installed, it rewrites the address to the app's own scheme and keeps the
        // trailing id 12345.
        bridge.call("openApp", "{'app':'Facebook','url':'https://facebook.com/12345'}");
        assertEquals("https://facebook.com/12345", chosen(bridge.nextStarted()).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(bridge.activity.getPackageManager()).installPackage(facebook);
        bridge.call("openApp", "{'app':'Facebook','url':'https://facebook.com/12345'}");
        assertEquals("fb://page/12345", chosen(bridge.nextStarted()).getDataString());

        // With no appIdentifier, the store page uses this app's own package id and is started
        // without a chooser.
        bridge.call("openStore", "{}");
        assertEquals("market://details?id=uy.com.zalrolio.icbanking", bridge.nextStarted().getDataString());
        // checkActivities(true) makes starting an intent fail unless something resolves it. A
        // resolver for ACTION_CHOOSER is therefore registered, and the expected result is a
        // chooser over the web store page for other.app.
        shadowOf(bridge.activity.getApplication()).checkActivities(true);
        install(new Intent(Intent.ACTION_CHOOSER), "android");
        bridge.call("openStore", "{'appIdentifier':'other.app'}");
        assertEquals("https://play.google.com/store/apps/details?id=other.app", chosen(bridge.nextStarted()).getDataString());
        // Switched off again, so the settings calls below start intents that have no registered
        // handler.
        shadowOf(bridge.activity.getApplication()).checkActivities(false);

        // Each section name maps to one Settings action: touchID opens security settings, and app
        // opens the application details screen.
        String[][] sections = { { "root", Settings.ACTION_SETTINGS }, { "location", Settings.ACTION_LOCATION_SOURCE_SETTINGS },
                { "touchID", Settings.ACTION_SECURITY_SETTINGS }, { "app", Settings.ACTION_APPLICATION_DETAILS_SETTINGS } };
        for (String[] section : sections) {
            bridge.call("openSettings", "{'section':'" + section[0] + "'}");
            assertEquals(section[1], bridge.nextStarted().getAction());
        }
    }

    /**
     * Registers a handler package for a scheme-only view intent and returns the shared bridge, so
     * a call can be chained right after it.
     */
    private Bridge installWaze() {
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://")).setPackage("com.waze"), "com.waze");
        return bridge;
    }

    /**
     * setQuickActions replaces the shortcuts rather than adding to them: a second call with one
     * action leaves one dynamic shortcut. Its long label joins title and subtitle as 'title:
     * subtitle', and its intent carries the action's url as data.
     */
    @Test public void setQuickActionsReplacesTheShortcuts() {
        ShortcutManager shortcuts = bridge.activity.getSystemService(ShortcutManager.class);
        bridge.call("setQuickActions", "{'quickActions':[{'route':'root.transfers','title':'Transfers','url':'icbanking://transfers'},"
                + "{'route':'root.cards','title':'Cards','subtitle':'Mine','url':'icbanking://cards'}]}");
        assertEquals(2, shortcuts.getDynamicShortcuts().size());
        bridge.call("setQuickActions", "{'quickActions':[{'route':'root.cards','title':'Cards','subtitle':'Mine','url':'icbanking://cards'}]}");
        ShortcutInfo cards = shortcuts.getDynamicShortcuts().get(0);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals("Cards: Mine", String.valueOf(cards.getLongLabel()));
        assertEquals("icbanking://cards", cards.getIntent().getDataString());
    }

    /**
     * Reads the display name from the first row of a content URI query, which is the name a
     * receiving app would show for the shared file.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = bridge.activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    /**
     * PDF and image bytes are staged through the JavaScript interface, and the test stages them
     * again before each call. Without a matching viewer, the call answers error.
     */
    @Test public void openPdfAndOpenImageThroughShareProvider() throws Exception {
        // The PDF arrives as a data URI with a Base64 body, while the image below is bare Base64.
        String pdf = "data:application/pdf;base64," + Base64.encodeToString("%PDF-1.4".getBytes(), Base64.NO_WRAP);
        nativeBridge("setPdfForNextOpenPdfOperation", pdf);
        assertEquals(error(10, "null"), bridge.call("openPdf", "{'callbackId':10,'fileName':'statement'}"));

        nativeBridge("setPdfForNextOpenPdfOperation", pdf);
        installViewer(Intent.ACTION_VIEW, "application/pdf");
        assertEquals(success(11, "null"), bridge.call("openPdf", "{'callbackId':11,'fileName':'statement'}"));
        Intent view = chosen(bridge.nextStarted());
        assertEquals("application/pdf", view.getType());
        // The file name gets the type's extension, so statement is shared as statement.pdf. The
        // bytes are stored in a files folder of the cache directory, under the URI's last path
        // segment.
        assertEquals("statement.pdf", displayName(view.getData()));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(
                new File(new File(bridge.activity.getCacheDir(), "files"), view.getData().getLastPathSegment()).toPath())));

        String png = Base64.encodeToString(new byte[] { 7, 8 }, Base64.NO_WRAP);
        nativeBridge("setImageForNextOpenImageOperation", png);
        assertEquals(error(12, "null"), bridge.call("openImage", "{'callbackId':12,'fileName':'photo'}"));
        nativeBridge("setImageForNextOpenImageOperation", png);
        installViewer(Intent.ACTION_VIEW, "image/*");
        // Both a viewer and a sender for images are registered. The chooser then wraps a SEND
        // intent whose stream is named photo.png, and it carries exactly one initial intent.
        installViewer(Intent.ACTION_SEND, "image/*");
        assertEquals(success(13, "null"), bridge.call("openImage", "{'callbackId':13,'fileName':'photo'}"));
        Intent chooser = bridge.nextStarted();
        Intent send = chosen(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("photo.png", displayName((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Registers an activity with a DEFAULT-category filter for the action and MIME type, which
     * implicit activity intents need in order to resolve. The package name comes from the action's
     * hash, so the view and send viewers get distinct components.
     */
    private void installViewer(String action, String type) throws Exception {
        ComponentName viewer = new ComponentName("viewer." + action.hashCode(), "Viewer");
        IntentFilter filter = new IntentFilter(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(bridge.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(bridge.activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Each share type builds EXTRA_TEXT from its fields using the platform line separator. The
     * title comes first, and the later parts are separated by blank lines, except that
     * multimediaItem puts the subtitle on the line right after the title. The title is also the
     * subject.
     */
    @Test public void shareBuildsTextByType() throws Exception {
        String n = System.getProperty("line.separator");
        String[][] cases = {
                { "multimediaItem", "{'title':'T','subtitle':'S','body':'B','url':'U'}", "T" + n + "S" + n + n + "B" + n + n + "U" },
                { "pointOfInterest", "{'title':'T','address':'A','latitude':1.5,'longitude':2}", "T" + n + n + "A" + n + n + "https://maps.google.com/maps?q=1.500000,2.000000" },
                { "transactionResult", "{'title':'T','result':'R'}", "T" + n + n + "R" },
                { "generic", "{'title':'T','body':'B'}", "T" + n + n + "B" } };
        for (String[] c : cases) {
            bridge.call("share", "{'type':'" + c[0] + "','data':" + c[1] + "}");
            Intent send = chosen(bridge.nextStarted());
            assertEquals(c[0], c[2], send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("text/plain", send.getType());
        }

        nativeBridge("setImageForNextShareOperation", Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP));
        bridge.call("share", "{'type':'generic','data':{'title':'Receipt'}}");
        Intent send = chosen(bridge.nextStarted());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("Receipt.png", displayName(image));
    }
}
