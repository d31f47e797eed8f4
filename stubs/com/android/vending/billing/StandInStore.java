/*
 * Stand-in for the store app's billing service, a billing service that is not rebuilt here. It
 * answers unpaid: nothing is owned, and a purchase screen ends cancelled. Only a test's own call
 * to answerPaid() makes a purchase go through. Its products are those added with addProduct, as
 * the store's console would list them. Signatures are SHA-256 digests of the purchase data, not
 * the store's RSA signatures.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private boolean paid = false;
    private String buyingSku;
    private String buyingPayload;

    public StandInStore(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, long priceAmountMicros, String currencyCode) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                    .put("price", String.format(java.util.Locale.ROOT, "%.2f %s", priceAmountMicros / 1e6, currencyCode))
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: purchases from now on are paid. */
    public void answerPaid() {
        paid = true;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only type inapp is supported here. Any other type, subs included, gets 3, where the
        // store's service also supports subscriptions.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return response(7);
            }
        }
        buyingSku = sku;
        buyingPayload = developerPayload;
        Bundle answer = response(0);
        // Nothing from the store app answers this intent here. The purchase's outcome comes only
        // from a call to finishPurchase.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * What the purchase screen gives back when it closes: cancelled, unless answerPaid was called,
     * in which case the product is now owned and the result carries its signed purchase data.
     */
    public synchronized Instrumentation.ActivityResult finishPurchase() {
        Intent data = new Intent();
        if (!paid || buyingSku == null) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", buyingSku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyingPayload)
                    .put("purchaseToken", UUID.randomUUID().toString());
            owned.put(purchase.getString("purchaseToken"), purchase);
            buyingSku = null;
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
