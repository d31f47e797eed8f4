package com.fennolin.origins.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of a product: its purchase token (also its receipt), signature, and the signed
 * purchase data the store returned.
 */
public class Purchase {
    private final String itemType;
    private final String token;
    private final String sku;
    private final String signature;
    private final String signedData;
    private final String orderId;

    /** A purchase known only by its token and signature. */
    public Purchase(String itemType, String token, String signature, String signedData) {
        this.itemType = itemType;
        this.token = token;
        // Product id and order id are empty strings, never null, for a purchase made this way.
        this.sku = "";
        this.signature = signature;
        this.signedData = signedData;
        this.orderId = "";
    }

    /** A purchase of a product, its order id read from the signed purchase data. */
    public Purchase(String itemType, String token, String sku, String signature, String signedData)
            throws JSONException {
        this.itemType = itemType;
        this.token = token;
        this.sku = sku;
        this.signature = signature;
        this.signedData = signedData;
        // A missing orderId gives the empty string, while malformed signed data throws
        // JSONException.
        this.orderId = new JSONObject(signedData).optString("orderId");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * The receipt is the purchase token itself.
     */
    public String getReceipt() {
        return token;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignedData() {
        return signedData;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + signedData;
    }
}
