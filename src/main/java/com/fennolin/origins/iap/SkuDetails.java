/*
 * Parses one product description from the store's JSON and keeps the parsed object for export.
 */
package com.fennolin.origins.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, kept with the store's JSON.
 */
public class SkuDetails {
    final JSONObject json;
    final String sku;
    private final long priceAmountMicros;
    private final String currencyCode;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
        // getString throws JSONException when productId is missing, so every SkuDetails built has
        // a product id.
        sku = this.json.getString("productId");
        priceAmountMicros = this.json.optLong("price_amount_micros");
        currencyCode = this.json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
