/*
 * Hosts a single-page web app, bundled in the assets, inside a WebView and acts as the native side
 * of a two-way bridge. The page issues commands by navigating to URLs of the form
 * method:jsonArgument, which shouldOverrideUrlLoading decodes and dispatches. Most commands carry
 * a callbackId, and results go back through bridgeSuccessCallback, bridgeNotifyCallback or
 * bridgeErrorCallback, which run window.globalBridge functions in the page. Large payloads travel
 * separately through the $$nativeBridge JavaScript interface, which stores them in fields that the
 * next matching command consumes. Asynchronous work keeps the callbackId in a closure, a dialog
 * argument or an activity field until it can answer; this covers permission prompts, dialogs,
 * activities started for a result, token SDK calls, location and push registration.
 */
package uy.com.zalrolio.icbanking;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.vusecurity.mobiletokensdk.SeedCallback;
import com.vusecurity.mobiletokensdk.ServerException;
import com.vusecurity.mobiletokensdk.TimeDeltaCallback;
import com.vusecurity.mobiletokensdk.VUMobileTokenSDK;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Receives date picker and fingerprint dialog results as listener callbacks, which get back the
 * callbackId stored as their tag, and receives permission results keyed by request code. All of
 * them answer the page through the bridge methods at the end of the class.
 */
public class MainActivity extends FragmentActivity
    implements DatePicker.OnDateSetListener,
               FingerprintAuthenticationDialog.OnFingerprintAuthenticationResultCallback,
               ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Tag used by log() for messages the page sends, and the platform line separator that
   * shareAppend repeats between the parts of a shared text.
   */
  private static final String _LogTag = MainActivity.class.getName(),
                              _LineSeparator = System.getProperty("line.separator");
  /**
   * Request codes told apart in onActivityResult: 1 marks the camera capture, and the QR scan
   * reuses the scanner library's own request code.
   */
  private static final int _OnActivityResultRequestImageCapture = 1,
                           _OnActivityResultRequestQrScan = IntentIntegrator.REQUEST_CODE;
  /**
   * Passed unchanged as the third argument to both token SDK calls in this class, the seed request
   * and the time delta request.
   */
  private static final String _isOtp = "1";

  /**
   * _webView hosts the page, and _webViewContainer holds it. The container stays hidden until
   * didFinishLoad fades it in over _splash.
   */
  private WebViewExtended _webView;
  private ViewGroup _webViewContainer;
  private View _splash;
  /**
   * Base64 payloads set by the page through NativeBridge. openPdf, openImage and share each read
   * their field and set it back to null, so the page must set the payload right before every such
   * command.
   */
  private String _nextShareImage, _nextOpenPdf, _nextOpenImage;
  /**
   * Callback ids for the camera and QR scan activities, read back in onActivityResult. Each is a
   * single slot, so a second request made before the first returns overwrites the first id.
   */
  private long _takePictureCallbackId,_scanQrCallbackId;
  /**
   * Menu description from the last showActionMenu command (title, actions, callbackId). It is
   * non-null only while that menu is pending, and it is cleared once a choice or a close has been
   * reported.
   */
  private JsonObject _contextMenu;
  /**
   * _didFinishLoad decides in onResume whether a launch route goes to the live page or is loaded
   * as the start hash. _inputExtendedHasFocus is set from the page and gates long clicks.
   * _isDisplayingInlineBrowser is set by browseUrl and read by the next onPause and onResume.
   */
  private boolean _didFinishLoad, _inputExtendedHasFocus, _isDisplayingInlineBrowser;
  /**
   * Next permission request code. It starts at 1 and is raised after each real request, and
   * _requestPermissionCallbacks maps each pending code to the callback that
   * onRequestPermissionsResult removes and runs.
   */
  private int _requestPermissionCallbackId = 1;
  private HashMap<Integer, OnRequestPermissionResultCallback> _requestPermissionCallbacks =
      new HashMap<>();

  /**
   * Builds the screen with the web view hidden behind the splash. The page itself is loaded in
   * onResume, not here, and onResume also handles any launch URL.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GcmIntentService.setSenderId(getApplicationContext());

    // Sensor rotation is ignored until didFinishLoad sets the orientation back to UNSPECIFIED.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    setContentView(R.layout.activity_main);
    _webViewContainer = (ViewGroup)findViewById(R.id.main_webViewContainer);
    _splash = findViewById(R.id.main_splash);
    _webViewContainer.setVisibility(View.GONE);

    _webView = new WebViewExtended(this);
    // Cookies are cleared here at creation and again in onDestroy, so each activity instance
    // starts the page without cookies from a previous instance.
    WebViewExtended.deleteCookies(this);
    _webView.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    _webViewContainer.addView(_webView);
    // Exposes NativeBridge to page scripts as window.$$nativeBridge. Commands themselves do not go
    // through this interface; they go through URL navigation handled by getUrlHandler.
    _webView.addJavascriptInterface(new NativeBridge(), "$$nativeBridge");
    _webView.setWebViewClient(getUrlHandler());
    // Registering lets showActionMenu call openContextMenu on the web view, with the menu built in
    // onCreateContextMenu.
    registerForContextMenu(_webView);
    setInputExtendedListeners(_webView);
  }

  /**
   * Long clicks are disabled. If one still arrives, the listener consumes it unless the page has
   * reported focus in an extended input; in that case it returns false and the web view's default
   * long-click handling runs.
   */
  private void setInputExtendedListeners(final WebViewExtended inputExtended) {
    inputExtended.setLongClickable(false);
    inputExtended.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View view) {
        return !_inputExtendedHasFocus;
      }
    });
  }

  /**
   * Tears down the push registration manager before clearing cookies and handing off to the
   * superclass.
   */
  @Override protected void onDestroy() {
    GcmManager.getInstance().destroy(getApplicationContext());

    WebViewExtended.deleteCookies(this);
    super.onDestroy();
  }

  @Override protected void onPause() {
    // pause receives false while the inline browser started by browseUrl covers this activity, and
    // true otherwise.
    if (_webView != null) { _webView.pause(!_isDisplayingInlineBrowser); }
    super.onPause();
  }

  /**
   * Resumes the web view with the same flag that onPause used, then clears the flag, so only the
   * pause and resume around one inline browser session see it set.
   */
  @Override protected void onResume() {
    if (_webView != null) { _webView.resume(!_isDisplayingInlineBrowser); }
    _isDisplayingInlineBrowser = false;
    // Runs on every resume, after any viewer, sender or chooser started from here has handed
    // control back.
    ShareProvider.deleteAllFiles(this);

    super.onResume();

    // Looks for a route to open. A VIEW intent, such as one built by setQuickActions, carries the
    // route as its data; any other intent may carry it in the pushNotificationUrl extra.
    Intent intent = getIntent();
    String pushUrl = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri data = intent.getData();
      if (data != null) {
        pushUrl = data.toString();
        String scheme = data.getScheme();
        if (!TextUtils.isEmpty(scheme)) {
          pushUrl = pushUrl.replace(scheme + "://", "");
        }
        // Clearing the action and data here, or removing the extra below, keeps a later resume
        // from opening the same route again, because getIntent keeps returning this intent.
        intent.setAction(null).setData(null);
      }
    } else {
      Bundle extras = intent.getExtras();
      if (extras != null && extras.containsKey("pushNotificationUrl")) {
        pushUrl = extras.getString("pushNotificationUrl");
        intent.removeExtra("pushNotificationUrl");
      }
    }

    // Once the page has reported its load, the route is handed to its goToUrl. Before that, the
    // page is loaded with the route as the hash, or without a hash when there is no route.
    if (_didFinishLoad) {
      if (!TextUtils.isEmpty(pushUrl)) {
        // The URL comes from outside the app, so it is passed as an escaped JS string literal
        _webView.executeJavaScript(
            String.format(Locale.US, "window.globalBridge && window.globalBridge.goToUrl(%s)",
                JsonValue.valueOf(pushUrl).toString()));
      }
    } else if (!TextUtils.isEmpty(pushUrl)) {
      _webView.loadUrl(String.format(Locale.US, "file:///android_asset/index.html#/%s", pushUrl));
    } else {
      _webView.loadUrl("file:///android_asset/index.html");
    }
  }

  /**
   * Replaces the stored intent so the onResume that follows reads the new launch URL instead of
   * the one already consumed.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  /**
   * Back is handed entirely to the page. The activity leaves the foreground only when the page
   * answers with didReachTopLevelState.
   */
  @Override public void onBackPressed() {
    _webView.executeJavaScript("window.globalBridge && window.globalBridge.goBack()");
  }

  /**
   * The hardware menu key opens the page's settings and is consumed; all other keys keep the
   * default handling.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      _webView.executeJavaScript("window.globalBridge && window.globalBridge.showSettings()");
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Returns true without adding any items.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * Methods the page calls through window.$$nativeBridge. They only store values in activity
   * fields, and the WebView runs them on its own background thread, not the UI thread.
   */
  private class NativeBridge {
    @JavascriptInterface public void setImageForNextShareOperation(String base64Image) {
      _nextShareImage = base64Image;
    }

    @JavascriptInterface public void setPdfForNextOpenPdfOperation(String base64Pdf) {
      _nextOpenPdf = base64Pdf;
    }

    @JavascriptInterface public void setImageForNextOpenImageOperation(String base64Image) {
      _nextOpenImage = base64Image;
    }

    /**
     * Paired focus and blur notices keep _inputExtendedHasFocus in step with the page for the
     * long-click listener set in onCreate.
     */
    @JavascriptInterface public void onInputExtendedFocus() {
      _inputExtendedHasFocus = true;
    }

    @JavascriptInterface public void onInputExtendedBlur() {
      _inputExtendedHasFocus = false;
    }
  }

  /**
   * Result hooks for requestPermission; one of the two runs for each answered request.
   */
  private interface OnRequestPermissionResultCallback {
    void onPermissionGranted();
    void onPermissionDenied();
  }

  /**
   * Runs onPermissionGranted at once, on the calling thread, when the permission is already held.
   * Otherwise it stores the callback under a new request code, asks the system, and waits for
   * onRequestPermissionsResult. For example, two pending requests use codes 1 and 2, and the
   * counter moves on to 3.
   */
  private void requestPermission(String androidPermission, OnRequestPermissionResultCallback callback) {
    if (ActivityCompat.checkSelfPermission(this, androidPermission) == PackageManager.PERMISSION_GRANTED) {
      callback.onPermissionGranted();
    } else {
      _requestPermissionCallbacks.put(_requestPermissionCallbackId, callback);
      ActivityCompat.requestPermissions(this, new String[] { androidPermission }, _requestPermissionCallbackId);
      _requestPermissionCallbackId++;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Removes the callback for this request code so it runs once. Only the first grant result is
    // read, because requestPermission always asks for a single permission, and an empty result
    // array counts as a denial.
    OnRequestPermissionResultCallback callback = _requestPermissionCallbacks.remove(requestCode);
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      callback.onPermissionGranted();
    } else {
      callback.onPermissionDenied();
    }
  }

  /**
   * Builds the WebViewClient that turns page navigations into native commands.
   */
  private WebViewClient getUrlHandler() {
    return new WebViewClient(){
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String encodedUrl) {
        try {
          // The navigated URL is percent-decoded and split at its first colon into a command name
          // and a JSON argument. For example, didFinishLoad:%7B%22callbackId%22%3A3%7D becomes
          // method didFinishLoad with argument {"callbackId":3}. An https URL gives method https,
          // which matches no branch, and a URL without a colon makes substring throw, which the
          // outer catch prints.
          String urlString = URLDecoder.decode(encodedUrl, "UTF-8");
          int colonIndex = urlString.indexOf(':');
          final String method = urlString.substring(0, colonIndex);
          final String arg = urlString.substring(colonIndex + 1);

          // Command names are compared without regard to case, and unknown names fall through
          // every branch with nothing done.
          if (method.equalsIgnoreCase("didFinishLoad")) {
            didFinishLoad(JsonObject.readFrom(arg));
          } else if (method.equalsIgnoreCase("themeDidChange")) {
            // An empty argument becomes null, which showStatusBarAndSetColor treats as nothing to
            // apply.
            themeDidChange(!TextUtils.isEmpty(arg) ? JsonObject.readFrom(arg) : null);
          } else if (method.equalsIgnoreCase("log")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            log(parameters.get("message").asString(), parameters.get("level").asString());
          } else if (method.equalsIgnoreCase("didReachTopLevelState")) {
            // Sends the whole task to the background instead of finishing, so pressing back at the
            // page's root leaves the activity alive.
            moveTaskToBack(true);
          } else if (method.equalsIgnoreCase("openAugmentedReality")) {
            final JsonObject parameters = JsonObject.readFrom(arg);
            final long callbackId = parameters.get("callbackId").asLong();
            PackageManager pm = getPackageManager();
            // The device must have both a compass and an accelerometer before the camera
            // permission is requested. Any exception from opening the view becomes an error
            // callback with a null code.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) ||
                !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
              bridgeErrorCallback(callbackId, "deviceDoesNotHaveCompass");
            } else {
              requestPermission(Manifest.permission.CAMERA, new OnRequestPermissionResultCallback() {
                @Override
                public void onPermissionGranted() {
                  try {
                    openAugmentedReality(parameters);
                    bridgeSuccessCallback(callbackId, null);
                  } catch (Exception exception) {
                    exception.printStackTrace();
                    bridgeErrorCallback(callbackId, null);
                  }
                }
                @Override
                public void onPermissionDenied() {
                  bridgeErrorCallback(callbackId, "deviceCameraAccessNotAuthorized");
                }
              });
            }
          } else if (method.equalsIgnoreCase("getPushNotificationsToken")) {
            final long callbackId = JsonObject.readFrom(arg).get("callbackId").asLong();
            // The reply is posted with runOnUiThread because bridge callbacks run script in the
            // web view, which is driven from the UI thread. An empty token counts as a failure.
            GcmManager.getInstance().start(getApplicationContext(), new GcmManager.OnRegisteredListener() {
              @Override public void onRegistered(final String token) {
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    if (!TextUtils.isEmpty(token)) {
                      bridgeSuccessCallback(callbackId, new JsonObject().add("pushNotificationsToken", token));
                    } else {
                      bridgeErrorCallback(callbackId, null);
                    }
                  }
                });
              }
            });
          } else if (method.equalsIgnoreCase("browseUrl")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            String url = parameters.get("url").asString();
            // openInsideApp chooses between the in-app browser activity and an external app picked
            // through a chooser. No callback is sent in either case.
            boolean openInsideApp = parameters.get("openInsideApp").asBoolean();
            Intent intent;
            if (openInsideApp) {
              _isDisplayingInlineBrowser = true;
              if (StringUtils.endsWithIgnoreCase(url, ".pdf")) {
                url = "https://docs.google.com/gview?embedded=true&url=" + url;
              }

              intent = new Intent(MainActivity.this, InlineBrowser.class);
              intent.putExtra("url", url);
              // false is the fallback passed to JsonUtils for each of the two optional flags.
              intent.putExtra("deleteCookiesOnClose",
                  JsonUtils.asBoolean(parameters.get("deleteCookiesOnClose"), false));
              intent.putExtra("disableCertificateValidation",
                  JsonUtils.asBoolean(parameters.get("disableCertificateValidation"), false));
            } else {
              intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
            }
            startActivity(intent);
            // The slide-up animation is applied to both the inline browser and the chooser.
            overridePendingTransition(R.anim.slide_in_up, R.anim.none);
          } else if (method.equalsIgnoreCase("sendMail")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            String mailAddress = parameters.get("mailAddress").asString();

            Intent intent = new Intent(Intent.ACTION_SENDTO).setData(
                Uri.fromParts("mailto", mailAddress, null));
            // Success is reported only when some app can take a mailto intent. The reply is sent
            // before the chooser opens, so it says nothing about whether mail was actually sent.
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
              bridgeSuccessCallback(callbackId, null);
              startActivity(Intent.createChooser(intent, null));
            } else {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("copyToClipboard")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            String textToCopy = parameters.get("textToCopy").asString();

            try {
              ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
              ClipData clip = ClipData.newPlainText("text", textToCopy);
              clipboard.setPrimaryClip(clip);
              bridgeSuccessCallback(callbackId, null);
            } catch (Exception ignored) {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("pasteFromClipboard")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();

            try {
              ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
              if (!clipboard.hasPrimaryClip()) {
                // An empty clipboard or a non-text clip is reported as a success result carrying
                // an error field. errorCallback is used only for exceptions.
                bridgeSuccessCallback(callbackId, new JsonObject().add("error", "emptyClipboard"));
              } else if (!clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
                bridgeSuccessCallback(callbackId, new JsonObject().add("error", "mimeTypeNotSupported"));
              } else {
                // Only the first item of the clip is read.
                String clipboardText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                bridgeSuccessCallback(callbackId, new JsonObject().add("pasteData", clipboardText));
              }
            } catch (Exception ignored) {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("callTelephone")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            String phone = parameters.get("telephoneNumber").asString();
            try {
              // ACTION_DIAL opens the dialer with the number filled in; it does not place the
              // call.
              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
              startActivity(Intent.createChooser(intent, null));
              bridgeSuccessCallback(callbackId, null);
            } catch (Exception e) {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("alert")) {
            alert(JsonObject.readFrom(arg));
          } else if (method.equalsIgnoreCase("showActionMenu")) {
            // The description is kept in _contextMenu for onCreateContextMenu to build from and
            // for the selection or close handlers to answer.
            _contextMenu = JsonObject.readFrom(arg);
            openContextMenu(_webView);
          } else if (method.equalsIgnoreCase("promptDate")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            String[] buttons = null;
            JsonArray buttonsArr = parameters.get("buttons").asArray();
            if (buttonsArr != null) {
              buttons = new String[buttonsArr.size()];
              for (int index = 0; index < buttonsArr.size(); index++) {
                buttons[index] = buttonsArr.get(index).asString();
              }
            }

            long callbackId = parameters.get("callbackId").asLong();
            // Missing bounds and a missing initial value fall back to 0. The callbackId is passed
            // as the dialog's tag and comes back in onDateSet, onDateChange, onDateClear and
            // onDateCancel.
            long initialValue = JsonUtils.asLong(parameters.get("initialValue"), 0L);
            long minValue = JsonUtils.asLong(parameters.get("minValue"), 0L);
            long maxValue = JsonUtils.asLong(parameters.get("maxValue"), 0L);

            DatePicker datePicker = new DatePicker();
            Bundle args = new Bundle();
            args.putLong("tag", callbackId);
            args.putLong("initialValue", initialValue);
            args.putLong("minValue", minValue);
            args.putLong("maxValue", maxValue);
            args.putStringArray("buttons", buttons);
            datePicker.setArguments(args);
            datePicker.show(getSupportFragmentManager(), "datePicker");
          } else if (method.equalsIgnoreCase("getDirectionsApps")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            JsonArray directionsApps = new JsonArray();
            // The maps entry is reported as available without any check, matching the web fallback
            // in getGoogleMapsUrlAndPackage. Each other app is probed with its URL scheme
            // restricted to its package.
            directionsApps.add(new JsonObject().add("name", "googleMaps").add("available", true));
            directionsApps.add(new JsonObject().add("name", "hereWeGo")
                .add("available", isDirectionsAppInstalled("here.directions://", "com.here.app.maps")));
            directionsApps.add(new JsonObject().add("name", "waze")
                .add("available", isDirectionsAppInstalled("waze://", "com.waze")));
            directionsApps.add(new JsonObject().add("name", "moovit")
                .add("available", isDirectionsAppInstalled("moovit://directions", "com.tranzmate")));
            directionsApps.add(new JsonObject().add("name", "citymapper")
                .add("available",
                    isDirectionsAppInstalled("citymapper://directions", "com.citymapper.app.release")));
            bridgeSuccessCallback(callbackId, new JsonObject().add("directionsApps", directionsApps));
          } else if (method.equalsIgnoreCase("openDirections")) {
            openDirections(JsonObject.readFrom(arg));
          } else if (method.equalsIgnoreCase("getCurrentLocation")) {
            // Location access is requested first, and getCurrentLocation sends the reply when the
            // permission is granted.
            final long callbackId = JsonObject.readFrom(arg).get("callbackId").asLong();
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new OnRequestPermissionResultCallback() {
              @Override public void onPermissionGranted() {
                getCurrentLocation(callbackId);
              }
              @Override public void onPermissionDenied() {
                bridgeErrorCallback(callbackId, "notAuthorized");
              }
            });
          } else if (method.equalsIgnoreCase("openApp")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            String app = parameters.get("app").asString();
            String url = parameters.get("url").asString();

            // For this one app name, when its package is installed and the URL's last path segment
            // is all digits, the URL is rewritten to the app's page URI built from that number; a
            // segment of 12345 gives a page URI ending in 12345. getPackageInfo throws when the
            // package is missing, and the URL then stays unchanged.
            if (app.equalsIgnoreCase("Facebook")) {
              try {
                PackageManager pm = getPackageManager();
                pm.getPackageInfo("com.facebook.katana", 0);
                String[] split = url.split("/");
                String facebookPageName = split[split.length - 1];
                if (TextUtils.isDigitsOnly(facebookPageName)) {
                  url = "fb://page/" + facebookPageName;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(intent, null));
          } else if (method.equalsIgnoreCase("openStore")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            String appIdentifier = JsonUtils.asString(parameters.get("appIdentifier"), null);
            if (TextUtils.isEmpty(appIdentifier)) {
              appIdentifier = getPackageName();
            }

            // The store app's market URI is tried first. If no activity takes it, startActivity
            // throws and the web store page is offered through a chooser instead. A missing or
            // empty identifier means this app's own package.
            try {
              startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appIdentifier)));
            } catch (Exception e) {
              Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("https://play.google.com/store/apps/details?id=" + appIdentifier));
              startActivity(Intent.createChooser(intent, null));
            }
          } else if (method.equalsIgnoreCase("openPdf")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            String fileName = parameters.get("fileName").asString();
            // The payload stored by setPdfForNextOpenPdfOperation is taken and cleared even if the
            // open fails. A .pdf extension is added when missing, so report becomes report.pdf.
            String base64Pdf = _nextOpenPdf;
            _nextOpenPdf = null;
            if (!StringUtils.endsWithIgnoreCase(fileName, ".pdf")) {
              fileName = fileName + ".pdf";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setDataAndType(ShareProvider.getUriForFile(MainActivity.this, fileName, base64Pdf), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // As with sendMail, success is reported before the viewer starts and only means that
            // some app handles PDFs.
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
              bridgeSuccessCallback(callbackId, null);
              startActivity(Intent.createChooser(intent, null));
            } else {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("openImage")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            String fileName = parameters.get("fileName").asString();
            // Same payload handling as openPdf, but with .png. The one file URI is then offered
            // both for viewing and for sending.
            String base64Image = _nextOpenImage;
            _nextOpenImage = null;
            if (!StringUtils.endsWithIgnoreCase(fileName, ".png")) {
              fileName = fileName + ".png";
            }

            Uri uri = ShareProvider.getUriForFile(MainActivity.this, fileName, base64Image);
            Intent intentView = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intentSend = new Intent(Intent.ACTION_SEND)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager pm = getPackageManager();
            List<ResolveInfo> intentViewResolveInfoList =
                pm.queryIntentActivities(intentView, PackageManager.MATCH_DEFAULT_ONLY);
            List<ResolveInfo> intentSendResolveInfoList =
                pm.queryIntentActivities(intentSend, PackageManager.MATCH_DEFAULT_ONLY);

            // When both view and send handlers exist, the chooser lists send targets and adds each
            // view handler as a labelled extra entry. Its label is the app name followed by a gray
            // suffix string. When only one kind exists, a plain chooser for that kind is shown.
            if (intentViewResolveInfoList.size() > 0 && intentSendResolveInfoList.size() > 0) {
              bridgeSuccessCallback(callbackId, null);

              Spannable intentViewSuffix =
                  new SpannableString(getString(R.string.intent_label_view_suffix));
              intentViewSuffix.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                  intentViewSuffix.length(), 0);
              ArrayList<LabeledIntent> extraIntents = new ArrayList<>();
              for (ResolveInfo info : intentViewResolveInfoList) {
                extraIntents.add(new LabeledIntent(
                    new Intent(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setDataAndType(uri, "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setComponent(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name)),
                    info.activityInfo.packageName,
                    TextUtils.concat(info.activityInfo.loadLabel(pm), intentViewSuffix),
                    info.activityInfo.icon));
              }
              startActivity(Intent.createChooser(intentSend, null)
                  .putExtra(Intent.EXTRA_INITIAL_INTENTS,
                      extraIntents.toArray(new Parcelable[0])));
            } else if (intentViewResolveInfoList.size() > 0) {
              bridgeSuccessCallback(callbackId, null);
              startActivity(Intent.createChooser(intentView, null));
            } else if (intentSendResolveInfoList.size() > 0) {
              bridgeSuccessCallback(callbackId, null);
              startActivity(Intent.createChooser(intentSend, null));
            } else {
              bridgeErrorCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("openSettings")) {
            // Unknown or missing sections open this app's details page (the empty string is the
            // fallback), and touchID maps to the security settings.
            String section = JsonUtils.asString(JsonObject.readFrom(arg).get("section"), "");
            Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (section.equalsIgnoreCase("root")) {
              intent.setAction(Settings.ACTION_SETTINGS);
            } else if (section.equalsIgnoreCase("location")) {
              intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } else if (section.equalsIgnoreCase("touchID")) {
              intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
            } else {
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                  .setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
          } else if (method.equalsIgnoreCase("setQuickActions")) {
            setQuickActions(JsonObject.readFrom(arg));
          } else if (method.equalsIgnoreCase("canAuthenticateWithBiometrics")) {
            final long callbackId = JsonObject.readFrom(arg).get("callbackId").asLong();
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(MainActivity.this);
            // Missing hardware or no enrolled fingerprints is returned as a success result with an
            // error field. authenticateWithBiometrics below reports the same cases through
            // errorCallback instead.
            if (!fingerprintManager.isHardwareDetected()) {
              bridgeSuccessCallback(callbackId, new JsonObject().add("error", "touchIDNotAvailable"));
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
              bridgeSuccessCallback(callbackId, new JsonObject().add("error", "touchIDNotEnrolled"));
            } else {
              bridgeSuccessCallback(callbackId, null);
            }
          } else if (method.equalsIgnoreCase("authenticateWithBiometrics")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            long callbackId = parameters.get("callbackId").asLong();
            // All seven texts are required, so a missing one throws and the command gets no reply;
            // only showFallback is optional.
            String title = parameters.get("title").asString(),
                   message = parameters.get("message").asString(),
                   cancel = parameters.get("cancel").asString(),
                   statusHint = parameters.get("statusHint").asString(),
                   enterPassword = parameters.get("enterPassword").asString(),
                   statusSuccess = parameters.get("statusSuccess").asString(),
                   statusError = parameters.get("statusError").asString();
            boolean showFallback = JsonUtils.asBoolean(parameters.get("showFallback"), false);

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(MainActivity.this);
            if (!fingerprintManager.isHardwareDetected()) {
              bridgeErrorCallback(callbackId, "touchIDNotAvailable");
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
              bridgeErrorCallback(callbackId, "touchIDNotEnrolled");
            } else {
              // The dialog receives the callbackId as its tag, along with the page's texts, and
              // answers through onFingerprintAuthenticated or onFingerprintError.
              FingerprintAuthenticationDialog fingerprintAuthenticationDialog = new FingerprintAuthenticationDialog();
              Bundle args = new Bundle();
              args.putLong("tag", callbackId);
              args.putString("title", title);
              args.putString("description", message);
              args.putString("cancel", cancel);
              args.putString("hint", statusHint);
              args.putString("enterPassword", enterPassword);
              args.putString("success", statusSuccess);
              args.putString("error", statusError);
              args.putBoolean("showFallback", showFallback);
              fingerprintAuthenticationDialog.setArguments(args);
              fingerprintAuthenticationDialog.show(getSupportFragmentManager(), "fingerprintAuthenticationDialog");
            }
          } else if (method.equalsIgnoreCase("share")) {
            JsonObject parameters = JsonObject.readFrom(arg);
            JsonObject data = parameters.get("data").asObject();
            String title = JsonUtils.asString(data.get("title"), null);
            // The text is built from the data object according to type; an unknown type leaves it
            // null.
            String text = getShareFormattedData(data, parameters.get("type").asString());

            Uri uri = null;
            // An image stored by setImageForNextShareOperation is attached as title.png, or as
            // share.png when there is no title, and the stored payload is cleared. Without an
            // image the share is plain text.
            if (_nextShareImage != null) {
              String base64Image = _nextShareImage;
              _nextShareImage = null;
              uri = ShareProvider.getUriForFile(
                  MainActivity.this, (!TextUtils.isEmpty(title) ? title : "share") + ".png", base64Image);
            }

            Intent intent = new Intent(Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The same text is also put under sms_body for messaging apps that read that extra
            // instead of EXTRA_TEXT.
            intent.putExtra("sms_body", text);
            if (!TextUtils.isEmpty(title)) {
              intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            if (uri != null) {
              intent.putExtra(Intent.EXTRA_STREAM, uri)
                  .setType("image/*")
                  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
              intent.setType("text/plain");
            }
            startActivity(Intent.createChooser(intent, null));
          } else if (method.equalsIgnoreCase("takePicture")) {
            final long callbackId = JsonObject.readFrom(arg).get("callbackId").asLong();
            // Camera permission is requested first, and a denial answers
            // deviceCameraAccessNotAuthorized.
            requestPermission(Manifest.permission.CAMERA, new OnRequestPermissionResultCallback() {
              @Override
              public void onPermissionGranted() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) !=
                    null) {
                  // The callbackId is kept in a field because the result arrives in
                  // onActivityResult, which has no other way to reach it. If no capture app is
                  // found, a generic error is sent at once.
                  _takePictureCallbackId = callbackId;
                  startActivityForResult(Intent.createChooser(intent, null), _OnActivityResultRequestImageCapture);
                } else {
                  bridgeErrorCallback(callbackId, "generic");
                }

              }

              @Override
              public void onPermissionDenied() {
                bridgeErrorCallback(callbackId, "deviceCameraAccessNotAuthorized");
              }

            });
          }else if (method.equalsIgnoreCase("ScanQr")){
            // The QR and token commands take the raw JSON text and parse it themselves.
            scanQr(arg);
          } else if (method.equalsIgnoreCase("VUMobileTokenRegister")) {
               VUMobileTokenRegister(arg);
          } else if (method.equalsIgnoreCase("VUMobileTokenRegisterWithQR")) {
            VUMobileTokenRegisterWithQR(arg);
             }else if (method.equalsIgnoreCase("generateSoftToken")) {
               generateSoftToken(arg);
             }
        } catch (Exception e) {
          //noinspection CallToPrintStackTrace
          e.printStackTrace();
        }

        // Returns false for every URL, commands included, so the web view goes on with its own
        // handling of the navigation. Exceptions from any command are printed, and the page gets
        // no reply.
        return false;
      }
    };
  }

  /**
   * Stores the callbackId in _scanQrCallbackId before asking for the camera, then starts the
   * ScanQr activity with the page's texts. The answer comes back through onActivityResult, or at
   * once as cameraAccessDenied.
   */
  private void scanQr(final String arg) {
    final JsonObject parameters = JsonObject.readFrom(arg);
    _scanQrCallbackId = parameters.get("callbackId").asLong();
    final String headerText = parameters.get("headerText").asString();
    final String footerText = parameters.get("footerText").asString();
    final String scanQR = parameters.get("scanQR").asString();
    final String activation = parameters.get("activation").asString();
    requestPermission(Manifest.permission.CAMERA, new OnRequestPermissionResultCallback() {
      @Override
      public void onPermissionGranted() {
        Intent intent = new Intent(getApplication(),ScanQr.class);
        intent.putExtra("headerText", headerText);
        intent.putExtra("footerText", footerText);
        intent.putExtra("scanQR", scanQR);
        intent.putExtra("activation", activation);
        startActivityForResult(intent,_OnActivityResultRequestQrScan);
      }
      @Override
      public void onPermissionDenied() {
        bridgeErrorCallback(_scanQrCallbackId, "cameraAccessDenied");
      }
    });
    }

  /**
   * Registration from a typed coupon: the parsed arguments go straight to getEncryptedSeed.
   */
  public void VUMobileTokenRegister(final String arg) {
    final JsonObject parameters = JsonObject.readFrom(arg);
    getEncryptedSeed(parameters);
  }

  /**
   * Requests an encrypted seed from the server for the coupon; callbackId, serverURL and coupon
   * must all be present. The seed is returned unchanged to the page, and failures pass through
   * mapErrorCode.
   */
  public void getEncryptedSeed(final JsonObject parameters) {
    final long callbackId = parameters.get("callbackId").asLong();
    final String serverURL = parameters.get("serverURL").asString(),
                 coupon = parameters.get("coupon").asString();
    VUMobileTokenSDK.getEncryptedSeed(serverURL,coupon,_isOtp,new SeedCallback() {
      @Override
      public void onResultsAvailable(String encryptedSeed) {
        bridgeSuccessCallback(callbackId, new JsonObject().add("encryptedSeed",encryptedSeed));
      }

      @Override
      public void onError(Throwable throwable) {
        bridgeErrorCallback(callbackId, mapErrorCode(throwable));
      }
    });
  }


  /**
   * Maps the server error code carried by a ServerException to a page error key. Codes 101 to 104
   * each have their own key and any other code gets the generic one; for example, 103 yields
   * error_vu_timeSync.
   */
  public String mapErrorCode(final Throwable t){
    String errorCode = null;
    switch (((ServerException)t).getCode()){
      case 101:
        errorCode = "error_vu_invalidCodeAssociation";
        break;
      case 102:
        errorCode = "error_vu_expiredCoupon";
        break;
      case 103:
        errorCode = "error_vu_timeSync";
        break;
      case 104:
        errorCode = "error_vu_invalidHash";
        break;
      default:
        errorCode = "error_vu_genericError";
    }
    return errorCode;
  }
  /**
   * A scanned QR text that holds a coupon is treated like a typed coupon: the coupon is added to
   * the arguments and sent to getEncryptedSeed, so those arguments must also carry serverURL. Only
   * when there is no coupon is a secret value returned directly as the encryptedSeed. With neither
   * value, error_vu_invalidQR is sent.
   */
  public void VUMobileTokenRegisterWithQR(final String arg) {
    final JsonObject parameters = JsonObject.readFrom(arg);
    final String qrData = parameters.get("qrData").asString();
    final long callbackId = parameters.get("callbackId").asLong();
    final String coupon = getValueFromQrData("coupon", qrData);
    final String secret = getValueFromQrData("secret",qrData);

    if (coupon != null) {
      parameters.add("coupon", coupon);
      getEncryptedSeed(parameters);
    } else if (secret != null) {
      bridgeSuccessCallback(callbackId, new JsonObject().add("encryptedSeed", secret));
    } else {
      bridgeErrorCallback(callbackId, "error_vu_invalidQR");
    }
  }

  /**
   * Returns the text that follows the first occurrence of attribute plus one separator character,
   * up to the next & or the end; it returns null when the attribute does not occur. For coupon in
   * coupon=AB12&x=1, start is 7 and end is 11, giving AB12. In x=1&coupon=AB12, start is 11 and no
   * & follows, so the value runs to the end.
   */
  public String getValueFromQrData(final String attribute, final String qrData){
    String value = null;
    if (qrData.contains(attribute)) {
      final int start = qrData.indexOf(attribute) + attribute.length() + 1;
      int end = qrData.indexOf("&", start);
      // indexOf returns -1 when no & follows, and that -1 is replaced by the string length.
      if(start > 0 && end < 0){
        end = qrData.length();
      }
      if (start >= 0 && end >= 0){
        value = qrData.substring(start, end);
      }
    }
    return value;
  }

  /**
   * Fetches the clock offset from the server, decrypts the stored seed with the passcode, and
   * generates the one-time code for that offset. It returns the code with the offset, the value
   * getTotpTtl gives, and the sync interval. Missing arguments throw before any request and become
   * generic_error, while SDK errors pass their message through unchanged.
   */
  public void generateSoftToken(final String arg) {
    final JsonObject parameters = JsonObject.readFrom(arg);
    final long callbackId = parameters.get("callbackId").asLong();
    try {
      final String passCode =
          parameters.get("passcode").asString(),
          serverURL = parameters.get("serverURL").asString(),
          encryptedSeed = parameters.get("encryptedSeed").asString();

      VUMobileTokenSDK.getTimeDelta(serverURL,false,_isOtp, new TimeDeltaCallback() {
        @Override
        public void onResultsAvailable(long delta, int syncEvery) {
          final String decryptedSeed = VUMobileTokenSDK.decryptedSeed(encryptedSeed, passCode);
          final String softToken = VUMobileTokenSDK.genTotp(decryptedSeed, delta);
          final int ttl = VUMobileTokenSDK.getTotpTtl(delta);
          bridgeSuccessCallback(callbackId, new JsonObject().add("softToken",softToken).add("delta",delta).add("timeExpiration",ttl).add("syncEvery",syncEvery));
        }
        @Override
        public void onError(Throwable throwable) {
          bridgeErrorCallback(callbackId, throwable.getMessage());
        }
      });
    } catch(Exception e) {
      bridgeErrorCallback(callbackId, "generic_error");

    }
  }

  /**
   * Both request codes are checked in turn, and each answers with the callbackId saved when its
   * activity was started.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == _OnActivityResultRequestImageCapture) {
      if (resultCode == RESULT_OK) {
        // Without an output URI, the capture app returns a small bitmap under the data extra. It
        // is compressed as JPEG at quality 100 and sent as Base64, whose DEFAULT mode inserts line
        // breaks.
        Bitmap image = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        bridgeSuccessCallback(_takePictureCallbackId, new JsonObject().add("image", base64Image));
      } else if (resultCode == RESULT_CANCELED) {
        // A cancelled capture is reported as a success with a null result, not as an error.
        bridgeSuccessCallback(_takePictureCallbackId, null);
      } else {
        bridgeErrorCallback(_takePictureCallbackId, "generic");
      }
    }

    // For the QR scan, any result other than OK reads a message extra from the returned data and
    // sends it as the error code.
    if (requestCode == _OnActivityResultRequestQrScan){
      if (resultCode == RESULT_OK) {
        String code = data.getExtras().get("code").toString();
        bridgeSuccessCallback(_scanQrCallbackId, new JsonObject().add("code", code));
      } else {
        String message = data.getExtras().get("message").toString();
        bridgeErrorCallback(_scanQrCallbackId, message);
      }
    }
  }

  /**
   * Maps the page's level names info, warn and error, in any case, to log priorities; any other
   * level logs at DEBUG.
   */
  private void log(String message, String level) {
    int logPriority = Log.DEBUG;
    if (level.equalsIgnoreCase("info"))
      logPriority = Log.INFO;
    else if (level.equalsIgnoreCase("warn"))
      logPriority = Log.WARN;
    else if (level.equalsIgnoreCase("error"))
      logPriority = Log.ERROR;

    Log.println(logPriority, _LogTag, message);
  }

  /**
   * Handles the page's report that it is ready. It marks the page loaded for onResume, blocks
   * screenshots on request, fades from splash to page on API 12 and later (or switches at once
   * below that), and unlocks the orientation. On API 19 and later preventBackgroundScreenshot must
   * be present, and the success callback is sent only after the splash is gone.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void didFinishLoad(final JsonObject parameters) {
    _didFinishLoad = true;
    final long callbackId = parameters.get("callbackId").asLong();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (parameters.get("preventBackgroundScreenshot").asBoolean()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      // The container is made visible at alpha 0 before animating, so it fades in while the splash
      // fades out over the platform's long animation time.
      _webViewContainer.setAlpha(0);
      _webViewContainer.setVisibility(View.VISIBLE);
      int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
      _webViewContainer.animate().alpha(1).setDuration(animTime).setListener(null);
      // The status bar setup and the callback wait for the end of the splash animation.
      _splash.animate().alpha(0).setDuration(animTime).setListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          showStatusBarAndSetColor(parameters, true);
          _splash.setVisibility(View.GONE);
          bridgeSuccessCallback(callbackId, null);
        }
      });
    } else {
      showStatusBarAndSetColor(parameters, true);
      _webViewContainer.setVisibility(View.VISIBLE);
      _splash.setVisibility(View.GONE);
      bridgeSuccessCallback(callbackId, null);
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Theme changes reapply the status bar color without the first-load window flag changes.
   */
  private void themeDidChange(final JsonObject parameters) {
    showStatusBarAndSetColor(parameters, false);
  }

  /**
   * Asks LocationManagerHelper for one location. Both outcomes are posted to the UI thread before
   * the bridge call, and the helper's error code is passed through.
   */
  private void getCurrentLocation(final long callbackId) {
    new LocationManagerHelper(this, new LocationManagerHelper.LocationListener() {
      @Override public void onLocationAvailable(final double latitude, final double longitude) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            bridgeSuccessCallback(callbackId, new JsonObject()
                .add("latitude", latitude)
                .add("longitude", longitude));
          }
        });
      }
      @Override public void onLocationUnavailable(final String errorCode) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            bridgeErrorCallback(callbackId, errorCode);
          }
        });
      }
    }).requestLocationOnce();
  }

  /**
   * Clears fullscreen on first load. On API 21 and later, when a headerBackgroundColor object is
   * given, it paints the status bar and the task's recents color with it.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void showStatusBarAndSetColor(JsonObject parameters, boolean isDidFinishLoad) {
    Window window = getWindow();

    if (isDidFinishLoad) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && parameters != null) {
      JsonObject headerBackgroundColor =
          JsonUtils.asObject(parameters.get("headerBackgroundColor"), null);
      if (headerBackgroundColor != null) {
        // The flags that let the window draw its own status bar color are set only on first load;
        // later theme changes only recolor.
        if (isDidFinishLoad) {
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // alpha arrives as a fraction, and red, green and blue as 0 to 255; for example, alpha 0.5
        // gives (int)127.5, which is 127.
        int alpha = (int) (255 * headerBackgroundColor.get("alpha").asDouble());
        int red = headerBackgroundColor.get("red").asInt();
        int green = headerBackgroundColor.get("green").asInt();
        int blue = headerBackgroundColor.get("blue").asInt();
        int color = Color.argb(alpha, red, green, blue);

        window.setStatusBarColor(color);
        // The task description uses the same color with alpha forced to 255.
        setTaskDescription(
            new ActivityManager.TaskDescription(null, null, ColorUtils.setAlphaComponent(color, 255)));
      }
    }
  }

  /**
   * Builds the menu only when showActionMenu has stored a description. Item ids are the action
   * index plus one, and each item's order equals its index, so actions appear in array order.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    if (_contextMenu != null) {
      String title = JsonUtils.asString(_contextMenu.get("title"), "");
      JsonArray actions = _contextMenu.get("actions").asArray();
      if (!TextUtils.isEmpty(title)) {
        menu.setHeaderTitle(title);
      }
      for (int index = 0; index < actions.size(); index++) {
        menu.add(0, index + 1, index, actions.get(index).asString());
      }
      super.onCreateContextMenu(menu, view, menuInfo);
    }
  }

  /**
   * Converts the item id back to the action index, so id 3 reports index 2. _contextMenu is
   * cleared before replying so that onContextMenuClosed does not report the same menu again as -1.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    long callbackId = _contextMenu.get("callbackId").asLong();
    _contextMenu = null;
    bridgeSuccessCallback(callbackId, new JsonObject().add("actionIndex", item.getItemId() - 1));
    return super.onContextItemSelected(item);
  }

  /**
   * Closing without a selection leaves _contextMenu set, and that case is reported as actionIndex
   * -1.
   */
  @Override public void onContextMenuClosed(Menu menu) {
    if (_contextMenu != null) {
      long callbackId = _contextMenu.get("callbackId").asLong();
      _contextMenu = null;
      bridgeSuccessCallback(callbackId, new JsonObject().add("actionIndex", -1));
    }
    super.onContextMenuClosed(menu);
  }

  /**
   * Shows a modal dialog with one to three buttons and reports the index of the pressed button in
   * the buttons array. A callbackId of 0 means no reply is sent. Any other button count throws
   * IllegalArgumentException, which the command dispatcher catches and prints.
   */
  private void alert(String title, String message, String[] buttons, final long callbackId) {
    // Dialog button codes map to indexes: -1 is the last button, -2 the first and -3 the second.
    final int buttonsCount = buttons.length;
    final DialogInterface.OnClickListener buttonTouch = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (callbackId != 0) {
          int buttonIndex = -1;

          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              buttonIndex = buttonsCount - 1;
              break;

            case DialogInterface.BUTTON_NEUTRAL:
              buttonIndex = 1;
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              buttonIndex = 0;
              break;
          }

          bridgeSuccessCallback(callbackId, new JsonObject().add("buttonIndex", buttonIndex));
        }
      }
    };

    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(title).setMessage(message);
    // Buttons fill the negative, neutral and positive slots in that order, so the last one is
    // always the positive button. With two buttons, index 0 is negative and index 1 is positive.
    switch (buttonsCount) {
      case 1:
        alert.setPositiveButton(buttons[0], buttonTouch);
        break;

      case 2:
        alert.setNegativeButton(buttons[0], buttonTouch);
        alert.setPositiveButton(buttons[1], buttonTouch);
        break;

      case 3:
        alert.setNegativeButton(buttons[0], buttonTouch);
        alert.setNeutralButton(buttons[1], buttonTouch);
        alert.setPositiveButton(buttons[2], buttonTouch);
        break;

      default:
        throw new IllegalArgumentException("Only 1, 2, or 3 buttons allowed");
    }

    // Back cancels as if the first button were pressed: with one button that is the positive one,
    // and otherwise the negative one. Either way index 0 is reported.
    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        buttonTouch.onClick(dialog, buttonsCount == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
      }
    });

    AlertDialog dialog = alert.create();
    // Touches outside the dialog are ignored, so only a button or back closes it.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Unpacks the alert command. callbackId falls back to 0, meaning no reply, and the title may be
   * null while the message is required.
   */
  private void alert(final JsonObject parameters) {
    JsonArray buttonsArr = parameters.get("buttons").asArray();
    long callbackId = JsonUtils.asLong(parameters.get("callbackId"), 0L);
    String[] buttons = null;
    if (buttonsArr != null) {
      buttons = new String[buttonsArr.size()];
      for (int index = 0; index < buttonsArr.size(); index++) {
        buttons[index] = buttonsArr.get(index).asString();
      }
    }

    alert(JsonUtils.asString(parameters.get("title"), null),
        parameters.get("message").asString(), buttons, callbackId);
  }

  /**
   * The tag is the callbackId placed in the date picker's arguments, and a set date is the final
   * value.
   */
  @Override public void onDateSet(long value, Object tag) {
    bridgeSuccessCallback((Long)tag, new JsonObject().add("value", value));
  }

  /**
   * Intermediate changes use notifyCallback and leave the final answer to set, clear or cancel.
   */
  @Override public void onDateChange(long value, Object tag) {
    bridgeNotifyCallback((Long)tag, new JsonObject().add("value", value));
  }

  /**
   * Clearing is a success whose value is JSON null.
   */
  @Override public void onDateClear(Object tag) {
    bridgeSuccessCallback((Long)tag, new JsonObject().add("value", (String)null));
  }

  /**
   * Cancelling is a success that returns the original value, not an error.
   */
  @Override public void onDateCancel(long originalValue, Object tag) {
    bridgeSuccessCallback((Long)tag, new JsonObject().add("value", originalValue));
  }

  /**
   * On API 25 and later, replaces the app's dynamic shortcuts with one per quick action. Each
   * shortcut's id is the route, and its intent reopens this activity with the item's URL as VIEW
   * data, which onResume handles.
   */
  @TargetApi(Build.VERSION_CODES.N_MR1)
  private void setQuickActions(JsonObject parameters) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      JsonArray quickActionsJson = parameters.get("quickActions").asArray();
      ArrayList<ShortcutInfo> quickActions = new ArrayList<>();
      Set<String> routeKeys = new HashSet<>();
      for (int index = 0; index < quickActionsJson.size(); index++) {
        JsonObject item = quickActionsJson.get(index).asObject();

        String route = item.get("route").asString();
        String title = JsonUtils.asString(item.get("title"), null);
        String subtitle = JsonUtils.asString(item.get("subtitle"), null);
        // The icon resource name comes from the route. For root.modal.transfers.new, the
        // root.modal. and root. parts are removed, dots become underscores and the text is
        // lowercased, giving quick_action_transfers_new_icon in drawable.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, route)
            .setIcon(Icon.createWithResource(this,
                getResources().getIdentifier("quick_action_" +
                    route.replace("root.modal.", "").replace("root.", "")
                        .replace('.', '_').toLowerCase() + "_icon",
                    "drawable", getPackageName())))
            .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url").asString()),
                this, MainActivity.class));

        // Without a subtitle, the title is the short label. With one, the subtitle is the short
        // label and "title: subtitle" is the long label.
        if (TextUtils.isEmpty(subtitle)) {
          builder.setShortLabel(title);
        } else {
          builder.setShortLabel(subtitle);
          builder.setLongLabel(title + ": " + subtitle);
        }

        quickActions.add(builder.build());
        routeKeys.add(route);
      }

      ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
      ArrayList<String> shortcutsToDisable = new ArrayList<>();
      // Dynamic shortcuts whose ids are not in the new set are disabled before the set is
      // replaced, so pinned copies of removed actions stop working.
      for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
        if (!routeKeys.contains(shortcut.getId())) {
          shortcutsToDisable.add(shortcut.getId());
        }
      }
      if (!shortcutsToDisable.isEmpty()) {
        shortcutManager.disableShortcuts(shortcutsToDisable);
      }
      shortcutManager.setDynamicShortcuts(quickActions);
    }
  }

  /**
   * The tag is the callbackId put in the dialog's arguments by authenticateWithBiometrics, and
   * errors pass the dialog's code through.
   */
  @Override public void onFingerprintAuthenticated(Object tag) {
    bridgeSuccessCallback((Long)tag, null);
  }

  @Override public void onFingerprintError(String errorCode, Object tag) {
    bridgeErrorCallback((Long)tag, errorCode);
  }

  /**
   * Appends toAppend after repeatLineSeparator line separators and skips empty pieces. Starting
   * from null, appending A gives A; then appending B with 2 gives A, two separators, B. When to is
   * empty, toAppend replaces it, even if toAppend is null.
   */
  private String shareAppend(String to, int repeatLineSeparator, String toAppend) {
    if (!TextUtils.isEmpty(to)) {
      if (!TextUtils.isEmpty(toAppend)) {
        to += StringUtils.repeat(_LineSeparator, repeatLineSeparator) + toAppend;
      }
    } else {
      to = toAppend;
    }

    return to;
  }

  /**
   * Builds share text from the data object according to type, separating the pieces by one or two
   * line separators. Blank pieces are skipped, and unknown types give null.
   */
  private String getShareFormattedData(JsonObject json, String type) {
    String formatted = null;

    if (type.equalsIgnoreCase("multimediaItem")) {
      String title = JsonUtils.asString(json.get("title"), null);
      String subtitle = JsonUtils.asString(json.get("subtitle"), null);
      String body = JsonUtils.asString(json.get("body"), null);
      String url = JsonUtils.asString(json.get("url"), null);
      formatted = shareAppend(formatted, 1, title);
      formatted = shareAppend(formatted, 1, subtitle);
      formatted = shareAppend(formatted, 2, body);
      formatted = shareAppend(formatted, 2, url);
    } else if (type.equalsIgnoreCase("pointOfInterest")) {
      String title = JsonUtils.asString(json.get("title"), null);
      String address = JsonUtils.asString(json.get("address"), null);
      String additionalDescription = JsonUtils.asString(json.get("notes"), null);
      double latitude = json.get("latitude").asDouble();
      double longitude = json.get("longitude").asDouble();
      // %f prints six decimals in the US locale, so -34.9 and -56.16 give q=-34.900000,-56.160000.
      // Both coordinates are required.
      String url = String.format(Locale.US, "https://maps.google.com/maps?q=%f,%f", latitude, longitude);
      formatted = shareAppend(formatted, 2, title);
      formatted = shareAppend(formatted, 2, address);
      formatted = shareAppend(formatted, 2, additionalDescription);
      formatted = shareAppend(formatted, 2, url);
    } else if (type.equalsIgnoreCase("transactionResult")) {
      String title = JsonUtils.asString(json.get("title"), null);
      String result = JsonUtils.asString(json.get("result"), null);
      formatted = shareAppend(formatted, 2, title);
      formatted = shareAppend(formatted, 2, result);
    } else if (type.equalsIgnoreCase("generic")) {
      String title = JsonUtils.asString(json.get("title"), null);
      String body = JsonUtils.asString(json.get("body"), null);
      String url = JsonUtils.asString(json.get("url"), null);
      // The first piece of the generic type uses 0 separators, which changes nothing because no
      // text precedes it.
      formatted = shareAppend(formatted, 0, title);
      formatted = shareAppend(formatted, 2, body);
      formatted = shareAppend(formatted, 2, url);
    }

    return formatted;
  }

  /**
   * Opens directions in the chosen app, with getDirectionsUrlAndPackage falling back to maps URLs.
   * When a package is known, the intent goes straight to it.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private void openDirections(JsonObject parameters) throws UnsupportedEncodingException {
    String[] urlAndPackage = getDirectionsUrlAndPackage(
        JsonUtils.asString(parameters.get("directionsApp"), null),
        parameters.get("latitude").asDouble(),
        parameters.get("longitude").asDouble(),
        JsonUtils.asString(parameters.get("name"), null)
    );

    Intent directionsIntent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(urlAndPackage[0])).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (!TextUtils.isEmpty(urlAndPackage[1])) {
      directionsIntent.setPackage(urlAndPackage[1]);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      directionsIntent.setSelector(new Intent().setAction(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_APP_BROWSER));
      directionsIntent = Intent.createChooser(directionsIntent, null);
    }
    startActivity(directionsIntent);
  }

  /**
   * True when some activity handles a VIEW of the scheme URL, limited to packageName when one is
   * given; a null package accepts any handler.
   */
  private boolean isDirectionsAppInstalled(String scheme, String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
    if (!TextUtils.isEmpty(packageName)) {
      intent.setPackage(packageName);
    }

    return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
  }

  /**
   * Returns the URL with the package, or null when the app is not installed. The template is
   * formatted only when both coordinates are nonzero; otherwise the raw template is returned.
   * openAugmentedReality relies on this by passing 0, 0 and formatting the template for each point
   * itself.
   */
  private String[] getDirectionsUrlAndPackage(String scheme, String parameters, String packageName,
                                              double latitude, double longitude, String name)
      throws UnsupportedEncodingException {
    if (!isDirectionsAppInstalled(scheme, packageName)) {
      return null;
    }

    if (latitude != 0 && longitude != 0) {
      // Templates take latitude, longitude and, where they contain %s, the URL-encoded name.
      // String.format ignores surplus arguments, and a null name is encoded as the text null.
      return new String[]{String.format(Locale.US, scheme + parameters,
          latitude, longitude, URLEncoder.encode(String.valueOf(name), "UTF-8")), packageName};
    } else {
      return new String[]{scheme + parameters, packageName};
    }
  }

  /**
   * Prefers the maps app by package. If that app is absent, it uses the same web URL with no
   * package, handled by whatever app opens it.
   */
  private String[] getGoogleMapsUrlAndPackage(double latitude, double longitude, String name)
      throws UnsupportedEncodingException {
    String[] urlAndPackage = getDirectionsUrlAndPackage(
        "https://maps.google.com/maps", "?daddr=%f,%f",
        "com.google.android.apps.maps", latitude, longitude, name);
    if (urlAndPackage == null) {
      urlAndPackage = getDirectionsUrlAndPackage(
          "https://maps.google.com/maps", "?daddr=%f,%f", null,
          latitude, longitude, name);
    }
    return urlAndPackage;
  }

  /**
   * Unknown or empty app names, and apps that are not installed, end in the maps fallback.
   */
  private String[] getDirectionsUrlAndPackage(String app, double latitude, double longitude, String name)
      throws UnsupportedEncodingException {
    String[] urlAndPackage = null;
    if (TextUtils.isEmpty(app) || app.equalsIgnoreCase("googleMaps")) {
      urlAndPackage = getGoogleMapsUrlAndPackage(latitude, longitude, name);
    } else if (app.equalsIgnoreCase("hereWeGo")) {
      urlAndPackage = getDirectionsUrlAndPackage(
          "here.directions://", "mylocation/%f,%f,%s",
          "com.here.app.maps", latitude, longitude, name);
    } else if (app.equalsIgnoreCase("waze")) {
      urlAndPackage = getDirectionsUrlAndPackage(
          "waze://", "?ll=%f,%f&navigate=yes", "com.waze",
          latitude, longitude, name);
    } else if (app.equalsIgnoreCase("moovit")) {
      urlAndPackage = getDirectionsUrlAndPackage(
          "moovit://directions", "?dest_lat=%f&dest_lon=%f&dest_name=%s",
          "com.tranzmate", latitude, longitude, name);
    } else if (app.equalsIgnoreCase("citymapper")) {
      urlAndPackage = getDirectionsUrlAndPackage(
          "citymapper://directions", "?endcoord=%f,%f&endname=%s",
          "com.citymapper.app.release", latitude, longitude, name);
    }

    if (urlAndPackage == null) {
      urlAndPackage = getGoogleMapsUrlAndPackage(latitude, longitude, name);
    }
    return urlAndPackage;
  }

  /**
   * Zero coordinates make the result an unfilled template, because getDirectionsUrlAndPackage
   * leaves it raw in that case.
   */
  private String[] getDirectionsUrlAndPackage(String app) throws UnsupportedEncodingException {
    return getDirectionsUrlAndPackage(app, 0, 0, null);
  }

  /**
   * Builds a point list for the augmented-reality view. Each point's webpage is the directions
   * template filled with its coordinates and name, followed by $$packageName= and the directions
   * package, which may be the text null. The radius limits are passed as floats, and the view
   * class is loaded by name, so its absence throws ClassNotFoundException to the caller.
   */
  private void openAugmentedReality(JsonObject parameters)
      throws UnsupportedEncodingException, ClassNotFoundException {
    JsonArray pointsOfInterest = parameters.get("pointsOfInterest").asArray();
    String[] urlAndPackage = getDirectionsUrlAndPackage(
        JsonUtils.asString(parameters.get("directionsApp"), null));
    JsonArray results = new JsonArray();
    for (int index = 0; index < pointsOfInterest.size(); index++) {
      JsonObject pointOfInterest = pointsOfInterest.get(index).asObject();
      String name = JsonUtils.asString(pointOfInterest.get("name"), null);
      double latitude = pointOfInterest.get("latitude").asDouble(),
             longitude = pointOfInterest.get("longitude").asDouble();
      // Each point's id is its index in the page's array.
      results.add(new JsonObject()
          .add("id", index)
          .add("title", name)
          .add("lat", latitude)
          .add("lng", longitude)
          .add("elevation", 0L)
          .add("has_detail_page", 1L)
          .add("webpage", String.format(Locale.US, urlAndPackage[0], latitude, longitude,
              URLEncoder.encode(String.valueOf(name), "UTF-8")) +
              "$$packageName=" + urlAndPackage[1]));
    }

    Bundle mixViewData = new Bundle();
    mixViewData.putString("pointsOfInterest", new JsonObject().add("results", results).toString());

    // radius must be an object holding min, max and initial numbers.
    JsonObject radius = parameters.get("radius").asObject();
    mixViewData.putFloat("minRadius", (float)radius.get("min").asDouble());
    mixViewData.putFloat("maxRadius", (float)radius.get("max").asDouble());
    mixViewData.putFloat("initialRadius", (float)radius.get("initial").asDouble());

    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("extras", "pointsOfInterest", null),
        this, Class.forName("org.mixare.MixView"))
        .putExtras(mixViewData));
  }

  /**
   * Sends the result JSON as an object literal, or null when there is no result.
   */
  private void bridgeSuccessCallback(long callbackId, JsonObject result) {
    bridgeCallback(callbackId, "successCallback", result != null ? result.toString() : null);
  }

  private void bridgeNotifyCallback(long callbackId, JsonObject result) {
    bridgeCallback(callbackId, "notifyCallback", result != null ? result.toString() : null);
  }

  private void bridgeErrorCallback(long callbackId, String errorCode) {
    // Error texts may come from outside the app, so they are passed as escaped JS string literals
    bridgeCallback(callbackId, "errorCallback",
        errorCode != null ? JsonValue.valueOf(errorCode).toString() : null);
  }

  /**
   * Runs window.globalBridge.<callback>(callbackId, value) in the page and does nothing when
   * globalBridge is undefined. A null value is written as the literal null; for example,
   * successCallback(7, null).
   */
  private void bridgeCallback(long callbackId, String callback, String returnValue) {
    if (returnValue == null) {
      returnValue = "null";
    }
    _webView.executeJavaScript(
        String.format(Locale.US, "window.globalBridge && window.globalBridge.%s(%d, %s)",
            callback, callbackId, returnValue));
  }
}
