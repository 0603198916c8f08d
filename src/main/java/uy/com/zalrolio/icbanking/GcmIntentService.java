/*
 * Handles the legacy GCM client callbacks: registration results go to a static listener, and each
 * incoming message becomes a high-priority notification that opens MainActivity, with a path built
 * from the message's info array when there is one. Static state is shared with GcmManager.
 * setSenderId must load the sender id from the config XML before registration, because
 * getSenderIds and GcmManager both read it. The listener stored there receives the registration
 * id, or null on error. messageReceived is static and takes its context as a parameter, so it does
 * not depend on a service instance.
 */
package uy.com.zalrolio.icbanking;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.google.android.gcm.GCMBaseIntentService;

import org.xmlpull.v1.XmlPullParser;

public class GcmIntentService extends GCMBaseIntentService {
    /**
     * Set by GcmManager before it registers; receives the registration id, or null when
     * registration fails.
     */
    private static GcmManager.OnRegisteredListener _OnRegisteredListener;

    @Override
    protected void onRegistered(Context context, String registrationId) {
        if (_OnRegisteredListener != null) {
            _OnRegisteredListener.onRegistered(registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    }

    @Override
    public void onError(Context context, String errorId) {
        if (_OnRegisteredListener != null) {
            // A failure is reported as a null id, so listeners must handle null.
            _OnRegisteredListener.onRegistered(null);
        }
    }

    private static String _DefaultNotificationChannelId = "notification_channel_default";
    /**
     * Process-wide flag that stops the channel being created again for every message; it is lost
     * when the process restarts.
     */
    private static boolean _DefaultNotificationChannelCreated;

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_DefaultNotificationChannelCreated)
                return;

            NotificationChannel defaultNotificationChannel = new NotificationChannel(_DefaultNotificationChannelId, context.getString(R.string.notification_default_channel_description), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(defaultNotificationChannel);
            _DefaultNotificationChannelCreated = true;
        }
    }

    public static void messageReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Descarta los eventos de refresco del token de registro
        String sender = extras.getString("from");
        if ("google.com/iid".equals(sender)) {
            return;
        }

        String message = extras.getString("message");
        JsonArray info = null;
        if (extras.containsKey("info")) {
            // info is a JSON array string whose elements become the path segments below.
            info = JsonArray.readFrom(extras.getString("info"));
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);

        if (info != null) {
            // Strings are used as they are, other non-null values as their JSON text, and null
            // elements stay null in the array; for example ["accounts", 12] becomes accounts/12.
            String[] url = new String[info.size()];
            for (int i = 0; i < info.size(); ++i) {
                JsonValue jsonValue = info.get(i);
                if (jsonValue.isString()) {
                    url[i] = jsonValue.asString();
                } else if (!jsonValue.isNull()) {
                    url[i] = jsonValue.toString();
                }
            }
            notificationIntent.putExtra("pushNotificationUrl", TextUtils.join("/", url));
        }

        // Takes the low 32 bits of the current time, so notifications posted in different
        // milliseconds do not replace each other. It is also the PendingIntent's request code, so
        // each notification keeps its own extras.
        int notificationId = (int) System.currentTimeMillis();

        // The channel must exist before the builder posts to it on Android O and later; on earlier
        // versions the id is ignored.
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, _DefaultNotificationChannelId);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        // If two notifications ever share a request code, FLAG_UPDATE_CURRENT gives the earlier
        // one the newer extras.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // The priority is set only between Jelly Bean and O, because from O on the channel's
        // IMPORTANCE_HIGH governs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        messageReceived(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        super.onDeletedMessages(context, total);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    private static String _SenderId;

    public static String getSenderId() {
        return _SenderId;
    }

    /**
     * Walks the config XML resource and stores the text of the first pushNotificationsSenderId
     * element. Any exception is only printed, which leaves _SenderId as it was (null if it was
     * never set).
     */
    public static void setSenderId(Context context) {
        try {
            String currentTag = "";
            XmlResourceParser xml = context.getResources().getXml(R.xml.config);
            // Moves off the start-document event before the loop reads its first event type.
            xml.next();
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xml.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (currentTag.equals("pushNotificationsSenderId")) {
                        _SenderId = xml.getText();
                        // Leaving the loop here still reaches the close call below.
                        break;
                    }
                }
                eventType = xml.next();
            }
            xml.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static GcmManager.OnRegisteredListener getOnRegisteredListener() {
        return _OnRegisteredListener;
    }

    public static void setOnRegisteredListener(GcmManager.OnRegisteredListener onRegisteredListener) {
        _OnRegisteredListener = onRegisteredListener;
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Returns a one-element array, whose element is null if setSenderId found no value.
        return new String[] { GcmIntentService.getSenderId() };
    }
}
