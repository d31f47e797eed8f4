/*
 * Runs IapUtilsConnector against a StandInStore bound as the device's billing service and checks
 * the exact callbacks the native game hears. start installs the store before AppActivity is built,
 * so its onCreate connects to the store. closePurchaseScreen feeds the purchase screen's result
 * back through AppActivity with request code 1001. Some callbacks arrive asynchronously, so most
 * checks wait with awaitNativeGame until a given count is reached and then read the callbacks by
 * index.
 */
package com.fennolin.origins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.fennolin.origins.NativeLog;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IapUtilsConnectorTest {

    private StandInStore store;
    private AppActivity activity;

    /**
     * The store must be installed before the activity exists; idling the main looper then lets the
     * service connection and billing setup finish.
     */
    private void start() {
        store = InstalledStore.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * finishPurchase returns the purchase screen's result. Passing it to onActivityResult with
     * code 1001 lets GooglePlayServices decline it, so the IAP implementation handles it.
     */
    private void closePurchaseScreen() {
        Instrumentation.ActivityResult result = store.finishPurchase();
        shadowOf(activity).callOnActivityResult(1001, result.getResultCode(), result.getResultData());
    }

    @Test
    public void setupFailsWithoutABillingServiceAndSucceedsWithTheStore() {
        // With no billing service, setup logs response 3, which means billing unavailable in the
        // billing API's codes, and payments are refused; the later start() makes payments
        // possible.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(NativeLog.messages("IapHelper").get(0).endsWith("(response 3)"));
        assertFalse(IapUtilsConnector.canMakePayments());

        start();
        assertTrue(IapUtilsConnector.canMakePayments());
    }

    @Test
    public void validateProductIdentifiersReportsPendingPurchasesFirst() throws Exception {
        start();
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_100", "unknown"});
        List<String> heard = NativeLog.awaitNativeGame(1);
        // The regex keeps the text inside the callback's parentheses, which is the JSON array of
        // valid products; "unknown" is dropped, leaving only gems_100.
        String products = heard.get(0).replaceAll(".*\\((.*)\\)$", "$1");
        assertEquals("gems_100", new JSONArray(products).getJSONObject(0).getString("productId"));
        assertEquals(1, new JSONArray(products).length());

        // Buying gems_500 directly on the store with answerPaid on leaves an owned purchase that
        // has not been consumed.
        store.answerPaid();
        store.getBuyIntent(3, activity.getPackageName(), "gems_500", "inapp", "");
        store.finishPurchase();
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_100"});
        // Three entries in all: the first validation, then the pending gems_500 purchase, then the
        // new validation. Pending purchases are therefore reported before products.
        heard = NativeLog.awaitNativeGame(3);
        assertTrue(heard.get(1).startsWith("IapUtilsConnector.onPendingPurchasesLoadedCallback([{\"productId\":\"gems_500\""));
        assertTrue(heard.get(2).startsWith("IapUtilsConnector.onProductsValidatedCallback("));
    }

    @Test
    public void cancelledPurchaseReportsThree() throws Exception {
        start();
        IapUtilsConnector.makePayment("gems_100", "p1");
        // Without answerPaid, the purchase screen comes back cancelled: the game hears the start,
        // then response 3 with empty fields, then PurchaseNotOkFromStore with CANCELLED.
        closePurchaseScreen();
        assertEquals(List.of("IapUtilsConnector.onPurchaseActionCallback(PurchaseStartp1)",
                "IapUtilsConnector.onPurchaseResponseCallback(3, , , , , )",
                "IapUtilsConnector.onPurchaseActionCallback(PurchaseNotOkFromStore:p1:CANCELLED)"), NativeLog.nativeGame());
    }

    @Test
    public void paidPurchaseIsReportedConsumedAndTracked() throws Exception {
        start();
        // Validating first loads gems_100's price and currency, which end up in the tracked
        // purchase.
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_100"});
        NativeLog.awaitNativeGame(1);
        store.answerPaid();
        IapUtilsConnector.makePayment("gems_100", "p2");
        closePurchaseScreen();
        // Six callbacks in order: validation, purchase start, store ok, response 1 with the sku,
        // consume ok, then response 0. A paid purchase is consumed straight away.
        List<String> heard = NativeLog.awaitNativeGame(6);
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseOkFromStorep2)", heard.get(2));
        assertTrue(heard.get(3).startsWith("IapUtilsConnector.onPurchaseResponseCallback(1, gems_100, "));
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseConsumedOkp2)", heard.get(4));
        assertTrue(heard.get(5).startsWith("IapUtilsConnector.onPurchaseResponseCallback(0, gems_100, "));

        // The last Peltabex line is the event sent by AppActivity's purchase listener. The price
        // 0.99 comes from the product's 990000 micros, and the order id and purchase data come
        // from the store's result.
        List<String> events = NativeLog.messages("Peltabex");
        JSONObject purchase = new JSONObject(events.get(events.size() - 1)).getJSONObject("attributes");
        assertEquals("EUR", purchase.getString("currency"));
        assertEquals(0.99, purchase.getDouble("price"), 1e-6);
        assertTrue(purchase.getString("order_id").startsWith("GPA."));
        assertEquals("gems_100", purchase.getJSONObject("purchase_data").getString("productId"));
    }

    @Test
    public void paidPurchaseOfAProductMissingFromTheInventoryIsStillReported() throws Exception {
        start();
        // Only gems_500 is in the inventory, yet buying gems_100 still reaches store ok and
        // consume ok at the same positions.
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_500"});
        NativeLog.awaitNativeGame(1);
        store.answerPaid();
        IapUtilsConnector.makePayment("gems_100", "p5");
        closePurchaseScreen();
        List<String> heard = NativeLog.awaitNativeGame(6);
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseOkFromStorep5)", heard.get(2));
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseConsumedOkp5)", heard.get(4));
    }

    @Test
    public void consumeTransaction() throws Exception {
        start();
        store.answerPaid();
        // An owned purchase is made directly on the store so that consumeTransaction can be tried
        // with a real token and real signed data.
        store.getBuyIntent(3, activity.getPackageName(), "gems_100", "inapp", "");
        Instrumentation.ActivityResult owned = store.finishPurchase();
        String signedData = owned.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        String token = new JSONObject(signedData).getString("purchaseToken");

        IapUtilsConnector.consumeTransaction(token, "gems_100", "sig", signedData);
        List<String> heard = NativeLog.awaitNativeGame(3);
        // Consuming with valid signed data reports PurchaseConsumedOk and then response 0 with the
        // sku and token.
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseConsumedOk)", heard.get(1));
        assertTrue(heard.get(2).startsWith("IapUtilsConnector.onPurchaseResponseCallback(0, gems_100, " + token));

        // The token is already consumed and no sku or data is given, so the game hears
        // PurchaseConsumedNotOk and then response 1 with an empty sku.
        IapUtilsConnector.consumeTransaction(token, "", "sig", "");
        heard = NativeLog.awaitNativeGame(6);
        assertEquals("IapUtilsConnector.onPurchaseActionCallback(PurchaseConsumedNotOk)", heard.get(4));
        assertTrue(heard.get(5).startsWith("IapUtilsConnector.onPurchaseResponseCallback(1, , " + token));

        // Data that is not JSON yields exactly one more callback; the sleep gives any extra
        // callbacks time to arrive before the count is checked as exactly 7.
        IapUtilsConnector.consumeTransaction(token, "gems_100", "sig", "not json");
        Thread.sleep(50);
        assertEquals(7, NativeLog.awaitNativeGame(7).size());
    }

    @Test
    public void secondOperationWhileOneRunsIsRefused() throws Exception {
        start();
        // The purchase flow for p3 stays open because its screen is never closed, so every later
        // operation finds it running.
        IapUtilsConnector.makePayment("gems_100", "p3");
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_100"});
        IapUtilsConnector.consumeTransaction("t", "", "sig", "");
        IapUtilsConnector.makePayment("gems_500", "p4");
        // The refused validation is only logged, naming the running launchPurchaseFlow, and sends
        // nothing to the native game.
        assertTrue(NativeLog.messages("IapUtilsConnector").get(0).contains("another async operation (launchPurchaseFlow)"));
        // The consume is refused with response 1 and is tagged with p3, the payload of the running
        // purchase. The second payment is refused with response 2 and ERROR under its own payload
        // p4.
        assertEquals(List.of("IapUtilsConnector.onPurchaseActionCallback(PurchaseStartp3)",
                "IapUtilsConnector.onPurchaseActionCallback(PurchaseConsumeTransaction:p3,t,)",
                "IapUtilsConnector.onPurchaseResponseCallback(1, , t, sig, , )",
                "IapUtilsConnector.onPurchaseActionCallback(PurchaseStartp4)",
                "IapUtilsConnector.onPurchaseResponseCallback(2, , , , , )",
                "IapUtilsConnector.onPurchaseActionCallback(PurchaseNotOkFromStore:p4:ERROR)"), NativeLog.nativeGame());
    }
}
