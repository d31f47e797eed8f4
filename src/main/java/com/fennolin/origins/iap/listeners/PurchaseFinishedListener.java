/*
 * Callback receiving a finished purchase and the IapResult describing its outcome.
 */
package com.fennolin.origins.iap.listeners;

import com.fennolin.origins.iap.IapResult;
import com.fennolin.origins.iap.Purchase;

public interface PurchaseFinishedListener {	
	public void onPurchaseFinished(Purchase purchase, IapResult result);
}
