package com.fennolin.origins.upsights;

import android.support.v4.app.NotificationCompat;

import com.fennolin.origins.R;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.googlepushservices.PeltabexPushNotificationBuilderFactory;

import org.cocos2dx.cpp.AppActivity;

/**
 * Custom {@link PeltabexPushNotificationBuilderFactory} implementation, which
 * sets the small icon of the notification and configures the builder for using
 * the big text style
 */
public class MyNotificationBuilderFactory implements PeltabexPushNotificationBuilderFactory {
	
	@Override
	public NotificationCompat.Builder getNotificationBuilder(PeltabexContext context, String title,
			String message, String category, String deliveryId, int priority) {
		// Posted on the game's notification channel. BigTextStyle lets a long message expand past
		// the single collapsed line.
		return new NotificationCompat.Builder(context.getApplicationContext(),
				AppActivity.notificationChannel(context.getApplicationContext()))
				.setPriority(priority)
				.setSmallIcon(R.mipmap.ic_stat_notify)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentTitle(title)
				.setContentText(message);
	}
}
