package com.fennolin.origins.iap.listeners;

import android.content.Intent;

public interface PurchaseReturnListener {
	
	/**
	 * Carries the arguments PeltabexConnector.trackPurchase takes, plus the sku and the purchase
	 * token.
	 */
	public void onIapPurchaseReturn(int result, String currency, float amount, float amountLocal, String sku, String token, String orderId, Intent intent);
}
