/*
 * Process-wide singleton that registers the device with legacy GCM and passes the registration id
 * to a listener. start calls the listener at once when an id is already stored. Otherwise it hands
 * the listener to GcmIntentService, unregisters and registers again, and the id arrives later
 * through that service. destroy unregisters the receiver that start registered.
 */
package uy.com.zalrolio.icbanking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

public class GcmManager {
    public interface OnRegisteredListener {
        void onRegistered(String gcmToken);
    }

    private static GcmManager _Instance;

    public static GcmManager getInstance() {
        if (_Instance == null) {
            _Instance = new GcmManager();
        }

        return _Instance;
    }

    private BroadcastReceiver _broadcastReceiver;

    private GcmManager() {
    }

    public void start(final Context context, OnRegisteredListener onRegisteredListener) {
        // Runs before anything is registered, so a device that cannot use GCM fails here.
        GCMRegistrar.checkDevice(context);
        _broadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
            }
        };
        context.registerReceiver(_broadcastReceiver, new IntentFilter(context.getPackageName() + ".DISPLAY_MESSAGE"));

        String deviceRegistrationId = GCMRegistrar.getRegistrationId(context);

        // With no stored id, the listener is stored statically before register so that the
        // asynchronous callback can find it.
        if (TextUtils.isEmpty(deviceRegistrationId)) {
            GcmIntentService.setOnRegisteredListener(onRegisteredListener);
            GCMRegistrar.unregister(context);
            GCMRegistrar.register(context, GcmIntentService.getSenderId());
        } else {
            onRegisteredListener.onRegistered(deviceRegistrationId);
        }
    }

    public void destroy(Context context) {
        if (_broadcastReceiver != null) {
            context.unregisterReceiver(_broadcastReceiver);
        }

        GCMRegistrar.onDestroy(context);
    }
}
