/*
 * Implemented by the app to supply its own notification builder; it receives the push message's
 * title, text, category, delivery id and priority.
 */
package com.peltabex.android.googlepushservices;

import android.support.v4.app.NotificationCompat;

import com.peltabex.android.PeltabexContext;

/**
 * Makes the notification builder for a push message.
 */
public interface PeltabexPushNotificationBuilderFactory {
    NotificationCompat.Builder getNotificationBuilder(PeltabexContext context, String title, String message,
                                                      String category, String deliveryId, int priority);
}
