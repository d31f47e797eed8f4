/*
 * Posts a notification when an alarm broadcast arrives, using the message and title from the
 * intent extras, then asks AppActivity to cancel notifications of lower priority than the received
 * one.
 */
package com.fennolin.origins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.cpp.AppActivity;

public class LocalNotifReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, including a null extras bundle, is printed and swallowed.
		try {
			Bundle extras = intent.getExtras();
			String message = extras.getString("alarm_message");
			String title = extras.getString("alarm_title");
			String payloadCache = extras.getString("payload");
			int id = extras.getInt("id");
			int priority = extras.getInt("priority");

			AppActivity.sendNotification(context, message, title);
			AppActivity.cancelLowerPriorityNotifications(context, priority, 60);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
