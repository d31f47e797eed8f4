package com.peltabex.android.analytics;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.peltabex.android.PeltabexAnalyticsExtension;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexException;

/**
 * Records Google Play purchases from the result intent of the purchase flow.
 */
public class PeltabexGooglePlayHelper {

    /**
     * Records a purchase built from the intent's purchase data (INAPP_PURCHASE_DATA and
     * INAPP_DATA_SIGNATURE) with the given response code, order id, prices and currency.
     * properties, when given, are added to the event's attributes.
     *
     * @throws PeltabexException when the intent has no purchase data, the data is not JSON or the
     *                           analytics extension is not registered
     */
    public static void trackPurchase(PeltabexContext context, int responseCode, String orderId, float amount,
                                     float amountLocal, String currency, Intent intent, JsonObject properties)
            throws PeltabexException {
        // A null intent counts as no purchase data, so intent is non-null from here on.
        String purchaseData = intent != null ? intent.getStringExtra("INAPP_PURCHASE_DATA") : null;
        if (purchaseData == null) {
            throw new PeltabexException("No purchase data in the intent");
        }
        // Checked after the purchase data, so a missing extra is reported before a missing
        // extension.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension == null) {
            throw new PeltabexException("com.peltabex.extension.analytics must be registered in your Android Manifest");
        }
        // Copied so the caller's properties are left untouched; keys set below replace same-named
        // properties.
        JsonObject attributes = properties != null ? properties.deepCopy() : new JsonObject();
        try {
            // getAsJsonObject throws IllegalStateException when the data is valid JSON but not an
            // object, such as an array.
            attributes.add("purchase_data", JsonParser.parseString(purchaseData).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            throw new PeltabexException("Purchase data is not a JSON object", e);
        }
        // A missing signature is stored as JSON null.
        attributes.addProperty("signature", intent.getStringExtra("INAPP_DATA_SIGNATURE"));
        attributes.addProperty("response_code", responseCode);
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("price", amount);
        attributes.addProperty("local_price", amountLocal);
        attributes.addProperty("currency", currency);
        extension.record("peltabex.monetization.iap", "purchase", attributes);
    }
}
