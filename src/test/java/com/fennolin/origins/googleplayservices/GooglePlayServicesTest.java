/*
 * Checks that GooglePlayServices.onActivityResult claims the sign-in request code 9001 whatever
 * the result, and checks the order of disconnect events the native game hears during sign-in.
 */
package com.fennolin.origins.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fennolin.origins.NativeLog;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {

    @Test
    public void signIn() {
        Robolectric.buildActivity(AppActivity.class).setup();
        GooglePlayServices.signIn();
        assertTrue(GooglePlayServices.onActivityResult(9001, Activity.RESULT_CANCELED, null));
        assertTrue(GooglePlayServices.onActivityResult(9001, Activity.RESULT_OK, new Intent()));
        // Any other request code returns false, which is what lets AppActivity.onActivityResult
        // pass the result on to billing.
        assertFalse(GooglePlayServices.onActivityResult(1234, Activity.RESULT_OK, new Intent()));
        assertEquals(List.of("GooglePlayServices.onDisconnectedEvent(false)",
                "GooglePlayServices.onDisconnectedEvent(true)",
                "GooglePlayServices.onDisconnectedEvent(false)"), NativeLog.nativeGame());
    }
}
