/*
 * Checks FCMService's token requests, message logging and analytics forwarding after AppActivity
 * has run FCMService.init. Token callbacks are collected synchronously, and FCMInstanceIdService
 * logs the same token on start. An incoming message logs its sender, data and body, and
 * recordEvent and setUserProperty write to the FirebaseAnalytics log.
 */
package com.fennolin.origins.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolin.origins.NativeLog;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    /**
     * Returns what the callback heard by the time getDeviceNotificationToken returns, so a
     * callback delivered later would leave the list empty and fail the size checks.
     */
    private static List<String> requestToken() {
        final List<String> heard = new ArrayList<String>();
        FCMService.getDeviceNotificationToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                heard.add("token " + token);
            }

            @Override
            public void onTokenUnavailable() {
                heard.add("unavailable");
            }
        });
        return heard;
    }

    @Test
    public void push() {
        Robolectric.buildActivity(AppActivity.class).setup();
        List<String> first = requestToken();
        List<String> later = requestToken();
        // Each request hears exactly one callback, and the second request hears a token.
        assertEquals(1, first.size());
        assertEquals(1, later.size());
        assertTrue(later.get(0).startsWith("token "));
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        // substring(6) strips the "token " prefix, leaving the bare token that the service logs
        // after "token:".
        assertEquals(Collections.singletonList("token:" + later.get(0).substring(6)), NativeLog.messages("FCMInstanceIdService"));

        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender-1", Collections.singletonMap("gift", "gems"), "You got gems"));
        // subList(2, 5) skips the first two FCMService log lines and reads the three lines this
        // message writes.
        assertEquals(List.of("From: sender-1", "Message data payload: {gift=gems}", "Message Notification Body: You got gems"),
                NativeLog.messages("FCMService").subList(2, 5));

        FCMService.recordEvent("level_up", new String[] {"level"}, new String[] {"4"});
        FCMService.setUserProperty("house", "lions");
        // Names and values are paired by index, which gives level=4.
        assertEquals(List.of("event level_up level=4", "user property house=lions"), NativeLog.messages("FirebaseAnalytics"));
    }
}
