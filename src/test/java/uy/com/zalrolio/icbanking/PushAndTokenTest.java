/*
 * Tests the push-token, push-message and soft-token paths under Robolectric, with no network. Each
 * bridge call names an action and passes JSON carrying a callbackId. The answer is JavaScript that
 * invokes the web app's success or error callback. It is either returned by call itself or, when
 * GcmIntentService does the work, read back from the web view. Push work goes from broadcast to
 * receiver to started service, which runGcmService then runs by hand.
 */
package uy.com.zalrolio.icbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.com.zalrolio.icbanking.Bridge.error;
import static uy.com.zalrolio.icbanking.Bridge.success;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.eclipsesource.json.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushAndTokenTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * Bridge.
     */
    private final Bridge bridge = new Bridge();

    /** Runs GcmIntentService for the intent that GcmRegistrationBroadcastReceiver started it with. */
    private void runGcmService() {
        // Idling both before taking the started service and after handling it lets queued work
        // finish before the next step reads its result.
        Bridge.idle();
        // Robolectric gives null when no service was started, so a missing start fails at the next
        // line.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent calls onHandleIntent on the test thread, not on an IntentService worker, so
        // its effects are in place when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        Bridge.idle();
    }

    @Test public void getPushNotificationsToken() {
        bridge.call("getPushNotificationsToken", "{'callbackId':1}");
        runGcmService();
        String answer = bridge.web().getLastEvaluatedJavascript();
        // The token's prefix comes from the GCM stub, which joins the sender ids and appends ":"
        // and a random UUID; for example, "icbanking-push:1b4e28ba-2fa1-11d2-883f-0016d3cca427".
        assertTrue(answer, answer.matches(".*successCallback\\(1, \\{\"pushNotificationsToken\":\"icbanking-push:[-0-9a-f]+\"\\}\\)"));

        // With an id already stored, the answer comes straight back from call, with no service
        // run, and carries the same token under the new callbackId.
        assertEquals(answer.replace("(1,", "(2,"), bridge.call("getPushNotificationsToken", "{'callbackId':2}"));

        // This clears the preference file where the GCM stub keeps "regId", so the next call must
        // register again; commit writes it before returning.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
        ReflectionHelpers.setStaticField(GcmIntentService.class, "_SenderId", null);
        bridge.call("getPushNotificationsToken", "{'callbackId':3}");
        runGcmService();
        // The GCM stub broadcasts INVALID_SENDER when its first sender id is null or empty, and
        // the web app is then told of the error with a null payload.
        assertEquals(error(3, "null"), bridge.web().getLastEvaluatedJavascript());
        bridge.controller.pause().stop().destroy();
    }

    @Test public void pushMessagePostsANotificationThatOpensItsUrl() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String receive = "com.google.android.c2dm.intent.RECEIVE";
        // The "from" extra marks a message with no text, and the assertion below requires that no
        // notification is posted for it.
        context.sendBroadcast(new Intent(receive).setPackage(context.getPackageName()).putExtra("from", "google.com/iid"));
        runGcmService();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        context.sendBroadcast(new Intent(receive).setPackage(context.getPackageName())
                .putExtra("message", "Transfer received").putExtra("info", "[\"accounts\", 12]"));
        runGcmService();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("notification_channel_default", notification.getChannelId());
        assertEquals("Transfer received", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent inside the PendingIntent, which is what a tap would
        // launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("accounts/12", tap.getStringExtra("pushNotificationUrl"));

        // A later message, a millisecond on, leaves the first notification its own URL.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        context.sendBroadcast(new Intent(receive).setPackage(context.getPackageName())
                .putExtra("message", "Card used").putExtra("info", "[\"cards\"]"));
        runGcmService();
        // Two entries mean the second message was posted under its own id rather than replacing
        // the first.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals("accounts/12", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushNotificationUrl"));
    }

    @Test public void registerSoftTokenWithCouponOrQr() {
        String answer = bridge.call("VUMobileTokenRegister", "{'callbackId':4,'serverURL':'https://token.example','coupon':'C-1'}");
        // The stub's seed is 20 random bytes in Base64. That gives 28 characters with one "=",
        // which meets the 20-character minimum.
        assertTrue(answer, answer.matches(".*successCallback\\(4, \\{\"encryptedSeed\":\"[A-Za-z0-9+/=]{20,}\"\\}\\)"));
        // The SDK stub rejects an empty coupon with code 101, which comes back as this key.
        assertEquals(error(4, "'error_vu_invalidCodeAssociation'"),
                bridge.call("VUMobileTokenRegister", "{'callbackId':4,'serverURL':'https://token.example','coupon':''}"));

        // As the asserts show, a QR with a coupon registers like one, one with a secret gives that
        // secret as the seed unchanged, and one with neither is refused.
        String qr = "{'callbackId':5,'serverURL':'https://token.example','qrData':'%s'}";
        assertTrue(bridge.call("VUMobileTokenRegisterWithQR", String.format(qr, "coupon=C-2&v=1")).contains("{\"encryptedSeed\":"));
        assertEquals(success(5, "{'encryptedSeed':'S3CR3T'}"), bridge.call("VUMobileTokenRegisterWithQR", String.format(qr, "v=1&secret=S3CR3T")));
        assertEquals(error(5, "'error_vu_invalidQR'"), bridge.call("VUMobileTokenRegisterWithQR", String.format(qr, "v=1")));
    }

    private JsonObject softToken(String seed, String passcode) {
        String answer = bridge.call("generateSoftToken", "{'callbackId':6,'serverURL':'https://token.example','encryptedSeed':'"
                + seed + "','passcode':'" + passcode + "'}");
        // This slices from the first "{" to the last "}" of the callback text. An answer without a
        // JSON object would make substring throw.
        return JsonObject.readFrom(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
    }

    @Test public void generateSoftToken() throws Exception {
        String answer = bridge.call("VUMobileTokenRegister", "{'callbackId':4,'serverURL':'https://token.example','coupon':'C-1'}");
        String seed = answer.replaceAll(".*\"encryptedSeed\":\"([^\"]*)\".*", "$1");
        // TOTP codes change every 30 seconds. At second 28 or 29 of a step, the codes compared
        // below could straddle two steps, so the test sleeps into the next step; for example,
        // second 29 plus 3 s gives second 2, with 28 s left.
        if (System.currentTimeMillis() / 1000 % 30 >= 28) {
            Thread.sleep(3000);
        }

        JsonObject token = softToken(seed, "1234");
        assertTrue(token.get("softToken").asString().matches("\\d{6}"));
        int ttl = token.get("timeExpiration").asInt();
        // The TTL is 30 minus the seconds elapsed in the step, so it falls between 1 and 30; at
        // second 7 it is 23.
        assertTrue(ttl > 0 && ttl <= 30);
        // The stub server uses this machine's clock, so the delta is 0.
        assertEquals(0, token.get("delta").asLong());
        assertTrue(token.get("syncEvery").asInt() > 0);
        assertEquals(token.get("softToken"), softToken(seed, "1234").get("softToken"));
        // The passcode is the HMAC key that turns the seed into the code seed, so another passcode
        // yields another code.
        assertNotEquals(token.get("softToken"), softToken(seed, "9999").get("softToken"));

        String failed = bridge.call("generateSoftToken", "{'callbackId':7,'serverURL':'','encryptedSeed':'" + seed + "','passcode':'1234'}");
        // An empty server URL makes the time sync fail, and that error comes back as a
        // double-quoted string, unlike the quoted keys used for registration errors.
        assertTrue(failed, failed.startsWith("window.globalBridge && window.globalBridge.errorCallback(7, \""));
    }
}
