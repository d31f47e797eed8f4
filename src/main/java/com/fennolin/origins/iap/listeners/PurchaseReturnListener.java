package com.fennolin.origins.iap.listeners;

import android.content.Intent;

public interface PurchaseReturnListener {
	
	/**
	 * Carries the arguments PeltabexConnector.trackPurchase takes, plus productId and
	 * developerPayload.
	 */
	public void onIapPurchaseReturn(int result, String orderId, float amount, float amountLocal, String currency, String productId, String developerPayload, Intent intent);
}
