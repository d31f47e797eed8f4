/*
 * Checks PeltabexConnector's logged events, purchase tracking, typed user attributes, managed
 * string and consent, after AppActivity has run PeltabexConnector.init. Events are read back as
 * JSON from the last line logged under the Peltabex tag.
 */
package com.fennolin.origins.upsights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fennolin.origins.NativeLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltabex.android.Peltabex;
import com.peltabex.android.analytics.session.PeltabexUser;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeltabexConnectorTest {

    private AppActivity activity;

    /**
     * Each test starts with a fresh activity and therefore a fresh init; the session number 1
     * asserted below is read in that state.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Parses the newest Peltabex log line as a JSON object; at least one line must have been
     * logged.
     */
    private static JsonObject lastEvent() {
        List<String> lines = NativeLog.messages("Peltabex");
        return JsonParser.parseString(lines.get(lines.size() - 1)).getAsJsonObject();
    }

    @Test
    public void eventsAreLoggedWithAttributesAndSession() {
        PeltabexConnector.recordAnalyticsEventWithName("shop_opened", new String[] {"tab", "from"}, new String[] {"gems", "map"});
        JsonObject custom = lastEvent();
        assertEquals("peltabex.custom", custom.get("type").getAsString());
        assertEquals("shop_opened", custom.get("name").getAsString());
        // Names and values are paired by index, and the attributes keep the order in which they
        // were given.
        assertEquals("{\"tab\":\"gems\",\"from\":\"map\"}", custom.get("attributes").toString());
        assertEquals(1, custom.getAsJsonObject("session").get("session_num").getAsInt());

        PeltabexConnector.recordMilestoneEventForScope("castle_built", new String[] {"level"}, new String[] {"3"});
        JsonObject milestone = lastEvent();
        assertEquals("peltabex.milestone", milestone.get("type").getAsString());
        assertEquals("3", milestone.getAsJsonObject("attributes").get("level").getAsString());
    }

    @Test
    public void purchaseIsBuiltFromThePurchaseDataAndAFailureIsOnlyLogged() {
        Intent result = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_100\",\"purchaseToken\":\"tok\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        // The arguments follow the order used by AppActivity's listener: result, order id, price,
        // local price, currency, result intent. purchase_data is the parsed INAPP_PURCHASE_DATA
        // JSON.
        PeltabexConnector.trackPurchase(1, "order-9", 0.99f, 1.09f, "EUR", result);
        JsonObject purchase = lastEvent().getAsJsonObject("attributes");
        assertEquals("gems_100", purchase.getAsJsonObject("purchase_data").get("productId").getAsString());
        assertEquals("order-9", purchase.get("order_id").getAsString());
        assertEquals("EUR", purchase.get("currency").getAsString());
        assertEquals(1.09f, purchase.get("local_price").getAsFloat(), 0f);

        // An intent without purchase data is only logged under PeltabexConnector and throws
        // nothing; index 0 means this is the first line under that tag in this test.
        PeltabexConnector.trackPurchase(1, "order-10", 0.99f, 0.99f, "EUR", new Intent());
        assertTrue(NativeLog.messages("PeltabexConnector").get(0).contains("No purchase data"));
    }

    @Test
    public void userAttributesAndManagedString() {
        PeltabexConnector.setFloatUserAttribute("total_spent", 12.5f);
        PeltabexConnector.setIntegerUserAttribute("player_level", 7);
        PeltabexConnector.setStringUserAttribute("house", "lions");
        // A date attribute that has not been set reads back as the epoch, new Date(0).
        assertEquals(new Date(0), PeltabexConnector.getDateUserAttribute("last_login"));
        // Dates are set in seconds and read back in milliseconds, so 1500 becomes new
        // Date(1500000).
        PeltabexConnector.setDateUserAttribute("last_login", 1500);
        assertEquals(Float.valueOf(12.5f), PeltabexConnector.getFloatUserAttribute("total_spent"));
        assertEquals(Integer.valueOf(7), PeltabexConnector.getIntegerUserAttribute("player_level"));
        assertEquals("lions", PeltabexConnector.getStringUserAttribute("house"));
        assertEquals(new Date(1500000), PeltabexConnector.getDateUserAttribute("last_login"));
        // The managed string welcome_text resolves to its configured value.
        assertEquals("Welcome to Origins", PeltabexConnector.fetch("welcome_text"));
    }

    @Test
    public void undeclaredOrWronglyTypedAttributesAreRefused() {
        // Each call must throw IllegalArgumentException: nickname is not a declared attribute, and
        // player_level is an integer being read as a float.
        for (Runnable call : new Runnable[] {
                () -> PeltabexConnector.setStringUserAttribute("nickname", "x"),
                () -> PeltabexConnector.getFloatUserAttribute("player_level")}) {
            try {
                call.run();
                // AssertionError is not an IllegalArgumentException, so when a call is accepted it
                // escapes the catch and fails the test.
                throw new AssertionError("accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void consentIsReadBackThroughPeltabexUser() {
        PeltabexConnector.setEnhancedPrivacyConsentGranted(true);
        // The consent is read back through PeltabexUser with a new Peltabex context on the same
        // activity.
        assertTrue(PeltabexUser.isEnhancedPrivacyConsentGranted(Peltabex.createContext(activity)));
    }
}
