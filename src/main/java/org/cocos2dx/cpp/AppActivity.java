/*
 * Starts the game's service connectors when the activity is created, sends activity results to
 * sign-in or billing, and posts or schedules the game's notifications. onCreate registers the
 * activity with SystemUtils, initialises each connector, and then hooks raw purchase results to
 * PeltabexConnector. Scheduled notifications go through AlarmManager to LocalNotifReceiver. Each
 * one is also recorded in a private SharedPreferences file as "priority:dueAt" under its id,
 * because AlarmManager cannot list pending alarms and cancelLowerPriorityNotifications can only
 * find them through that record. sendNotification takes its channel from notificationChannel.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;

import com.fennolin.origins.LocalNotifReceiver;
import com.fennolin.origins.R;
import com.fennolin.origins.RatePopup;
import com.fennolin.origins.SystemUtils;
import com.fennolin.origins.appsflyers.AppsflyerConnector;
import com.fennolin.origins.fcm.FCMService;
import com.fennolin.origins.googleplayservices.GooglePlayServices;
import com.fennolin.origins.iap.IapUtilsConnector;
import com.fennolin.origins.iap.listeners.PurchaseReturnListener;
import com.fennolin.origins.upsights.PeltabexConnector;

import java.util.Map;

/**
 * The game's activity: sets every connector going and posts the game's local notifications.
 */
public class AppActivity extends AppCompatActivity {

    /**
     * Id of the single channel that notificationChannel creates and returns.
     */
    private static final String NOTIFICATION_CHANNEL = "origins";
    /**
     * Name of the private SharedPreferences file that maps each scheduled id, as a decimal string,
     * to "priority:dueAt".
     */
    private static final String NOTIFICATION_PREFERENCES = "local_notifications";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connectors below each receive this activity; IapUtilsConnector also gets the
        // application context.
        SystemUtils.setMainActivity(this);
        RatePopup.init(this);
        FCMService.init(this);
        AppsflyerConnector.init(this);
        GooglePlayServices.init(this);
        PeltabexConnector.init(this);
        IapUtilsConnector.init(getApplicationContext(), this);
        // Every raw purchase return is forwarded to PeltabexConnector whatever its result code.
        // The sku and token are dropped, and the arguments are reordered: orderId goes second and
        // amountLocal fourth, which is the order PeltabexConnectorTest relies on when it reads
        // local_price.
        IapUtilsConnector.setRawPurchaseListener(new PurchaseReturnListener() {
            @Override
            public void onIapPurchaseReturn(int result, String currency, float amount, float amountLocal,
                                            String sku, String token, String orderId, Intent intent) {
                PeltabexConnector.trackPurchase(result, orderId, amount, amountLocal, currency, intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GooglePlayServices returns true only for its own request code (9001 in its test), so
        // only other results, such as the billing flow's 1001, reach the IAP implementation; the
        // null check skips them when no implementation exists.
        if (!GooglePlayServices.onActivityResult(requestCode, resultCode, data) && IapUtilsConnector.getIapImpl() != null) {
            IapUtilsConnector.getIapImpl().handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** The game's notification channel, created when needed; returns its id. */
    public static String notificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, so below that nothing is created and the id is still
        // returned, which NotificationCompat ignores there. The lookup stops the channel from
        // being recreated on every call; it is named after the app's label and uses default
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return NOTIFICATION_CHANNEL;
    }

    public static void sendNotification(Context context, String message, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent that
        // opens this activity. Android 12 and later require an explicit mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent openGame = PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification id is the low 32 bits of the millisecond clock, so calls made at
        // different milliseconds normally get different ids and each notification is kept instead
        // of replacing the previous one.
        manager.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(context, notificationChannel(context))
                .setSmallIcon(R.mipmap.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(openGame)
                .build());
    }

    /**
     * Schedules a local notification: an alarm to LocalNotifReceiver after delaySeconds. The id is
     * the alarm's request code, so scheduling an id again replaces it.
     */
    public static void scheduleLocalNotification(Context context, int id, String title, String message,
                                                 String payload, int priority, long delaySeconds) {
        // Wall-clock due time in milliseconds: a delay of 90 s gives now + 90000. The long
        // multiply keeps large delays from overflowing int.
        long dueAt = System.currentTimeMillis() + delaySeconds * 1000L;
        // The extras carry what LocalNotifReceiver needs. Extras take no part in PendingIntent
        // matching, so the cancel path can find this alarm with a bare intent to the same
        // receiver.
        Intent intent = new Intent(context, LocalNotifReceiver.class)
                .putExtra("alarm_message", message)
                .putExtra("alarm_title", title)
                .putExtra("payload", payload)
                .putExtra("id", id)
                .putExtra("priority", priority);
        // With id as the request code, FLAG_UPDATE_CURRENT refreshes the extras of an earlier
        // alarm that has the same id, and AlarmManager.set with an equal PendingIntent replaces
        // the old alarm. RTC_WAKEUP measures dueAt on the wall clock and wakes the device when it
        // falls due.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, dueAt, alarm);
        // Stores, for example, key "7" with the value "2:" followed by dueAt for id 7 at priority
        // 2. Scheduling the same id again overwrites its record, and apply writes asynchronously.
        context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(id), priority + ":" + dueAt).apply();
    }

    /**
     * Cancels the scheduled local notifications of a lower priority than the given one that are
     * due within the next minutes.
     */
    public static void cancelLowerPriorityNotifications(Context context, int priority, int minutes) {
        SharedPreferences scheduled = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // End of the window in milliseconds: minutes 10 gives now + 600000. An entry counts only
        // when now ≤ dueAt ≤ windowEnd.
        long windowEnd = now + minutes * 60000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Map.Entry<String, ?> entry : scheduled.getAll().entrySet()) {
            // Each value must be the "priority:dueAt" string written by scheduleLocalNotification:
            // index 0 is the priority and index 1 the due time.
            String[] priorityAndDue = String.valueOf(entry.getValue()).split(":");
            long dueAt = Long.parseLong(priorityAndDue[1]);
            // The priority comparison is strict. With priority 3 and minutes 10, an entry at
            // priority 1 due in 5 minutes is cancelled, one at priority 1 due in 15 minutes is
            // kept, and one at priority 3 is kept whenever it is due.
            if (Integer.parseInt(priorityAndDue[0]) < priority && dueAt >= now && dueAt <= windowEnd) {
                // FLAG_NO_CREATE returns the existing PendingIntent for this request code and a
                // bare intent to the receiver, or null when none exists, so no new one is created
                // just to cancel it.
                PendingIntent alarm = PendingIntent.getBroadcast(context, Integer.parseInt(entry.getKey()),
                        new Intent(context, LocalNotifReceiver.class),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (alarm != null) {
                    // Cancelling both the alarm and the PendingIntent stops delivery and makes
                    // later FLAG_NO_CREATE lookups return null.
                    alarmManager.cancel(alarm);
                    alarm.cancel();
                }
                // The record is removed even when no PendingIntent was found.
                scheduled.edit().remove(entry.getKey()).apply();
            } else if (dueAt < now) {
                // Already fired: nothing is left to cancel.
                scheduled.edit().remove(entry.getKey()).apply();
            }
        }
    }
}
