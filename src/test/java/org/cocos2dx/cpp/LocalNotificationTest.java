/*
 * Checks AppActivity's local notifications under Robolectric. AppActivity schedules alarms through
 * AlarmManager. The test hands one alarm's saved broadcast intent straight to LocalNotifReceiver,
 * then reads the posted notification and the remaining alarms from the shadow services. The second
 * test checks that a posted notification's content intent names AppActivity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fennolin.origins.LocalNotifReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private static PendingIntent alarmFor(Context context, int id) {
        // The request code id and this component identify an alarm scheduled with that id.
        // FLAG_NO_CREATE gives null when no such alarm is pending, instead of making one.
        return PendingIntent.getBroadcast(context, id, new Intent(context, LocalNotifReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void scheduledAlarmPostsNotificationAndCancelsLowerPriorityOnesDueSoon() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.scheduleLocalNotification(activity, 7, "Harvest", "Your crops are ready", "p", 5, 0);
        // Measured against the priority-5 alarm firing at once: id 8 (priority 1, 600) is both
        // lower and soon, so it should be cancelled. Id 9 is lower but later (7200) and id 10 is
        // soon but higher (9), so both stay.
        AppActivity.scheduleLocalNotification(activity, 8, "Low soon", "cancelled", "", 1, 600);
        AppActivity.scheduleLocalNotification(activity, 9, "Low later", "kept", "", 1, 7200);
        AppActivity.scheduleLocalNotification(activity, 10, "High soon", "kept", "", 9, 600);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(4, alarms.getScheduledAlarms().size());

        PendingIntent first = alarmFor(activity, 7);
        Intent fired = shadowOf(first).getSavedIntent();
        assertEquals(LocalNotifReceiver.class.getName(), fired.getComponent().getClassName());
        new LocalNotifReceiver().onReceive(activity, fired);
        // Finishes work queued on the main looper before the checks read its effects.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Harvest", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your crops are ready", shadowOf(posted).getContentText().toString());
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));

        assertNull(alarmFor(activity, 8));
        assertNotNull(alarmFor(activity, 9));
        assertNotNull(alarmFor(activity, 10));
        // 3 is 4 less id 8, so ids 7, 9 and 10 remain. Handing id 7's intent to the receiver by
        // hand leaves its alarm scheduled.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void tappingTheNotificationOpensTheGame() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.sendNotification(activity, "text", "title");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AppActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
