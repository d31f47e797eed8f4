/*
 * Logs incoming Firebase Cloud Messaging messages and offers static helpers that fetch the device
 * token through a TokenCallback and log Firebase Analytics events and user properties. init must
 * be called before recordEvent or setUserProperty, because both use the static analytics instance
 * it creates.
 */
package com.fennolin.origins.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {

    private static FirebaseAnalytics analytics;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCMService", "From: " + remoteMessage.getFrom());

        // Data and notification parts are checked independently, so one message can take both
        // branches.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMService", "Message data payload: " + remoteMessage.getData());
            handleDataPayload();
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("FCMService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    // ------------------------------------------------

    public static void getDeviceNotificationToken(TokenCallback tokenCallback) {
        // The token is read synchronously. A null token goes to onTokenUnavailable, and a null
        // callback skips the report altogether.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCMService", "getDeviceNotificationToken:" + token);
        if (tokenCallback != null) {
            if (token == null) {
                tokenCallback.onTokenUnavailable();
            } else {
                tokenCallback.onToken(token);
            }
        }
    }

    // ------------------------------------------------

    public static void init(Activity activity) {
        analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
    }

    public static void recordEvent(String name, String[] attrKeys, String[] attrValues) {
        Bundle bundle = new Bundle();
        // attrValues must be at least as long as attrKeys, and every value is stored as a string
        // parameter.
        for (int i = 0; i < attrKeys.length; i++) {
            bundle.putString(attrKeys[i], attrValues[i]);
        }
        analytics.logEvent(name, bundle);
    }

    public static void setUserProperty(String key, String value) {
        analytics.setUserProperty(key, value);
    }

    private void handleDataPayload() {

    }
}
