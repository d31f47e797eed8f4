/*
 * Checks that AppsflyerConnector.trackEvent refuses events until init has run and logs them
 * afterwards, and that trackPurchase neither logs a purchase validation as its last line nor calls
 * anything in the native game.
 */
package com.fennolin.origins.appsflyers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennolin.origins.NativeLog;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerConnectorTest {

    @Test
    public void trackEventOnlyAfterInitAndPurchaseStaysBehindMissingKey() throws Exception {
        // The static initialized flag is forced to false so the first call sees an uninitialised
        // connector, whatever ran earlier in the same JVM.
        Field initialized = AppsflyerConnector.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        assertFalse(AppsflyerConnector.trackEvent("tutorial_done", new String[] {"step"}, new Object[] {3}));

        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(AppsflyerConnector.trackEvent("tutorial_done", new String[] {"step"}, new Object[] {3}));
        // Event names and values are paired by index into a map, which is logged here as {step=3}.
        assertTrue(NativeLog.messages("AppsFlyer").contains("trackEvent tutorial_done {step=3}"));

        AppsflyerConnector.trackPurchase("gems_100", 4.99f, "EUR", "order-1");
        List<String> library = NativeLog.messages("AppsFlyer");
        // After trackPurchase, the last AppsFlyer log line must not be a purchase validation.
        assertFalse(library.get(library.size() - 1).startsWith("validateAndTrackInAppPurchase"));
        assertEquals(0, NativeLog.nativeGame().size());
    }
}
