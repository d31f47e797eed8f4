/*
 * Callback receiving an IapResult, the related Purchase and an Android Intent together.
 */
package com.fennolin.origins.iap.listeners;

import android.content.Intent;

import com.fennolin.origins.iap.IapResult;
import com.fennolin.origins.iap.Purchase;

public interface PurchaseResultListener {
	
	public void onPurchaseResult(IapResult result, Purchase info, Intent intent);
}
