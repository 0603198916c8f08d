/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves and
 * whose push service can't be had here. Only the members the app calls. register() stands in for
 * the push service: it issues a registration id for the sender and hands it to this app as the
 * REGISTRATION broadcast, the way the service answers.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String _Preferences = "com.google.android.gcm";
    private static final String _RegistrationId = "regId";

    private GCMRegistrar() {
    }

    /**
     * The stand-in push service is always there, so every device is supported.
     */
    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(_RegistrationId, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(_RegistrationId, registrationId).apply();
    }

    public static void unregister(Context context) {
        preferences(context).edit().remove(_RegistrationId).apply();
    }

    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName);
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            intent.putExtra(EXTRA_REGISTRATION_ID, TextUtils.join(",", senderIds) + ":" + UUID.randomUUID());
        }
        context.sendBroadcast(intent);
    }

    public static void onDestroy(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(_Preferences, Context.MODE_PRIVATE);
    }
}
