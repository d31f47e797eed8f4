/*
 * Checks the builder that MyNotificationBuilderFactory returns for a campaign notification: the
 * title and text, a big-text style that repeats the message, the given priority, the game's small
 * icon, and a channel that exists once the notification is built.
 */
package com.fennolin.origins.upsights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.fennolin.origins.R;
import com.peltabex.android.Peltabex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationBuilderFactoryTest {

    /**
     * Notification.PRIORITY_HIGH and the priority field are deprecated from API 26, hence the
     * suppression.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void buildsBigTextNotificationOnAnExistingChannel() {
        // The factory takes a Peltabex context made from the application; the "promo" and
        // "delivery-42" arguments are not checked here.
        Notification notification = new MyNotificationBuilderFactory().getNotificationBuilder(
                Peltabex.createContext(RuntimeEnvironment.getApplication()), "Sale", "Gems are half price today",
                "promo", "delivery-42", Notification.PRIORITY_HIGH).build();
        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        assertEquals("Gems are half price today", shadowOf(notification).getContentText().toString());
        assertEquals("Gems are half price today", shadowOf(notification).getBigText().toString());
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals(R.mipmap.ic_stat_notify, notification.getSmallIcon().getResId());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The channel id must name a channel already registered with NotificationManager; on API
        // 26 and later, a notification posted to a missing channel is not shown.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
