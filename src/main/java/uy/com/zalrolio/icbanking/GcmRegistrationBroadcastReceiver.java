/*
 * Routes GCM broadcasts to GcmIntentService in place of the library's default service class name.
 */
package uy.com.zalrolio.icbanking;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GcmRegistrationBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GcmIntentService.class.getName();
    }
}
