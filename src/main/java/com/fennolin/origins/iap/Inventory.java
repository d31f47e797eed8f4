package com.fennolin.origins.iap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store told of the products asked for and of the purchases owned and not yet consumed.
 */
public class Inventory {
    /**
     * Keyed by product id in insertion order, so getProductsJson lists products in the order the
     * store returned them.
     */
    final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
    final List<Purchase> pendingPurchases = new ArrayList<Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Returns the list itself, so changes made by the caller change this inventory.
     */
    public List<Purchase> getPendingPurchases() {
        return pendingPurchases;
    }

    /** The pending purchases as a JSON array of {productId, token, orderId, signature, signedData}. */
    public String getPendingPurchasesJson() {
        // On a JSON error the purchases added so far are still returned; the rest are dropped and
        // only logged.
        JSONArray purchases = new JSONArray();
        try {
            for (Purchase purchase : pendingPurchases) {
                purchases.put(new JSONObject()
                        .put("productId", purchase.getSku())
                        .put("token", purchase.getToken())
                        .put("orderId", purchase.getOrderId())
                        .put("signature", purchase.getSignature())
                        .put("signedData", purchase.getSignedData()));
            }
        } catch (JSONException e) {
            IapLogger.log("IapInventory", "Exception:" + e);
        }
        return purchases.toString();
    }

    /** The products as a JSON array of the store's own descriptions. */
    public String getProductsJson() {
        JSONArray products = new JSONArray();
        for (SkuDetails details : skuDetails.values()) {
            products.put(details.json);
        }
        return products.toString();
    }
}
