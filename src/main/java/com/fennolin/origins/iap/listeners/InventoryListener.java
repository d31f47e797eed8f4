/*
 * Callback receiving loaded purchases together with a list of IapResult values.
 */
package com.fennolin.origins.iap.listeners;

import com.fennolin.origins.iap.IapResult;
import com.fennolin.origins.iap.Purchase;

import java.util.List;

public interface InventoryListener {
	void onInventoryLoaded(List<Purchase> purchases, List<IapResult> results);
}
