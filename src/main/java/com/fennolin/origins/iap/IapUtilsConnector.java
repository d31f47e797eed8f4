/*
 * Connects an IapHelper billing client to native code through four native callbacks and progress
 * strings built from the current payload. init must run first, since every entry point uses the
 * static iapImpl it creates. validateProductIdentifiers caches the inventory that purchaseListener
 * later reads prices from. makePayment launches a purchase; a successful purchase is reported,
 * then consumed, and consumeListener reports the consume outcome. The response codes are 0 for
 * consumed, 1 for purchased but not yet consumed or failed to consume, 2 for an error and 3 for a
 * cancellation.
 */
package com.fennolin.origins.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;

import com.fennolin.origins.iap.exceptions.IapException;

public class IapUtilsConnector {

    /**
     * This field is shared by all callbacks, and each makePayment overwrites it, so messages for
     * an earlier purchase still in flight carry the newer payload.
     */
    static String payload = "";
    static Activity activity;
    static IapHelper iapImpl;
    /**
     * Null until a query succeeds, and until then purchases are not passed to rawPurchaseListener.
     */
    static Inventory inventory;
    static com.fennolin.origins.iap.listeners.PurchaseReturnListener rawPurchaseListener;

    static final com.fennolin.origins.iap.listeners.QueryListener inventoryListener = new com.fennolin.origins.iap.listeners.QueryListener() {
        @Override
        public void onQueryFinished(IapResult result, Inventory inventory) {
            // A failed query sends nothing and keeps the previously cached inventory.
            if (result.isSuccess()) {
                IapUtilsConnector.inventory = inventory;

                // Pending purchases are sent only when there are some, and always before the
                // product list, which every successful query sends.
                if (inventory.getPendingPurchases().size() > 0) {
                    onPendingPurchasesLoadedCallback(inventory.getPendingPurchasesJson());
                }
                onProductsValidatedCallback(inventory.getProductsJson());
            }
        }
    };

    static final com.fennolin.origins.iap.listeners.PurchaseResultListener purchaseListener = new com.fennolin.origins.iap.listeners.PurchaseResultListener() {
        @Override
        public void onPurchaseResult(IapResult result, Purchase info, Intent rawResult) {
            if (result.isSuccess()) {
                // Handed on only when the loaded inventory holds this SKU, whose price converts
                // from micros, so 990000 becomes 0.99.
                SkuDetails product = inventory == null ? null : inventory.getSkuDetails(info.getSku());
                if (rawPurchaseListener != null && product != null) {
                    float price = product.getPriceAmountMicros() / 1000000f;
                    rawPurchaseListener.onIapPurchaseReturn(1, product.getCurrencyCode(), price, price,
                            info.getSku(), info.getToken(), info.getOrderId(), rawResult);
                }

                // The purchase is reported with code 1 and then consumed. consumeListener later
                // reports 0, or 1 a second time if the consume fails.
                onPurchaseActionCallback("PurchaseOkFromStore" + payload);
                onPurchaseResponseCallback(
                        1, info.getSku(), info.getReceipt(), info.getSignature(), info.getOrderId(), info.getSignedData());
                try {
                    iapImpl.consumeAsync(info, consumeListener);
                } catch (IapException e) {
                    IapLogger.log("IapUtilsConnector", "Exception:" + e.toString());
                    // A consume that cannot start is reported as a failed consume.
                    onPurchaseActionCallback("PurchaseConsumedNotOk" + payload);
                    onPurchaseResponseCallback(
                            1, info.getSku(), info.getReceipt(), info.getSignature(), info.getOrderId(), info.getSignedData());
                }
            } else {
                // Response -1005 is reported as cancelled with code 3, and any other failure as
                // code 2, both with empty purchase fields.
                if (result.getResponse() == -1005) {
                    onPurchaseResponseCallback(3, "", "", "", "", "");
                    onPurchaseActionCallback("PurchaseNotOkFromStore:" + payload + ":CANCELLED");
                } else {
                    onPurchaseResponseCallback(2, "", "", "", "", "");
                    onPurchaseActionCallback("PurchaseNotOkFromStore:" + payload + ":ERROR");
                }
            }
        }
    };
    static final com.fennolin.origins.iap.listeners.PurchaseFinishedListener consumeListener = new com.fennolin.origins.iap.listeners.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(Purchase info, IapResult result) {
            if (result.isSuccess()) {
                onPurchaseActionCallback("PurchaseConsumedOk" + payload);
                onPurchaseResponseCallback(
                        0,
                        info.getSku(),
                        info.getReceipt(),
                        info.getSignature(),
                        info.getOrderId(),
                        info.getSignedData());

            } else {
                onPurchaseActionCallback("PurchaseConsumedNotOk" + payload);
                onPurchaseResponseCallback(
                        1,
                        info.getSku(),
                        info.getReceipt(),
                        info.getSignature(),
                        info.getOrderId(),
                        info.getSignedData()
                );

            }
        }
    };

    public static void init(Context appContext, AppActivity activity) {
        // The activity is kept for makePayment, which launches the purchase flow on it.
        IapUtilsConnector.activity = activity;
        iapImpl = new IapHelper(appContext, activity);
        iapImpl.startSetup();
    }

    public static void setRawPurchaseListener(com.fennolin.origins.iap.listeners.PurchaseReturnListener listener) {
        rawPurchaseListener = listener;
    }

    public static void validateProductIdentifiers(String[] identifiers) {
        List<String> skus = new ArrayList<String>();
        for (String identifier : identifiers) {
            skus.add(identifier);
        }
        // A query that cannot start is only logged, so native code gets no product callback.
        try {
            iapImpl.queryInventoryAsync(true, skus, inventoryListener);
        } catch (IapException e) {
            IapLogger.log("IapUtilsConnector", "Exception:" + e.toString());
        }
    }

    /**
     * Throws NullPointerException if init has not run yet.
     */
    public static boolean canMakePayments() {
        return iapImpl.canMakePayments();
    }

    public static void makePayment(String productIdentifier, String payload) {
        // The payload is stored first, so the start message and every later message for this
        // purchase use it.
        IapUtilsConnector.payload = payload;
        try {
            // PurchaseStart is sent before the launch, so a failed launch shows native code a
            // start followed by an error.
            onPurchaseActionCallback("PurchaseStart" + IapUtilsConnector.payload);
            iapImpl.launchPurchaseFlow(
                    activity,
                    productIdentifier,
                    1001,
                    purchaseListener
            );
        } catch (IapException e) {
            IapLogger.log("IapUtilsConnector", "Exception:" + e.toString());
            // A flow that cannot launch is reported as a failed purchase.
            onPurchaseResponseCallback(2, "", "", "", "", "");
            onPurchaseActionCallback("PurchaseNotOkFromStore:" + IapUtilsConnector.payload + ":ERROR");
        }
    }

    public static void consumeTransaction(String token, String productId, String signature, String signedData) {
        onPurchaseActionCallback("PurchaseConsumeTransaction:" + IapUtilsConnector.payload + "," + token + "," + productId);

        Purchase info = null;
        // A null productId throws NullPointerException. An empty one builds the purchase from
        // token and signature alone. Otherwise the five-argument constructor parses signedData,
        // and if it throws JSONException, info stays null and nothing is reported.
        if (productId.equals("")) {
            info = new Purchase("inapp", token, signature, "");
        } else {
            try {
                info = new Purchase("inapp", token, productId, signature, signedData);
            } catch (JSONException e) {
            }
        }
        if (info != null) {
            try {
                // When the consume cannot start, only the code-1 response is sent, without the
                // PurchaseConsumedNotOk message that the purchase path adds.
                iapImpl.consumeAsync(info, consumeListener);
            } catch (IapException e) {
                IapLogger.log("IapUtilsConnector", "Exception:" + e.toString());

                onPurchaseResponseCallback(
                        1,
                        info.getSku(),
                        info.getReceipt(),
                        info.getSignature(),
                        info.getOrderId(),
                        info.getSignedData()
                );

            }
        }
    }

    public static IapHelper getIapImpl() {
        return iapImpl;
    }

    public native static void onPurchaseActionCallback(String message);

    public native static void onPurchaseResponseCallback(int resultCode, String purchaseState, String receipt, String signature, String orderId, String signedData);

    public native static void onProductsValidatedCallback(String productsJson);

    public native static void onPendingPurchasesLoadedCallback(String pendingPurchaseJson);
}
