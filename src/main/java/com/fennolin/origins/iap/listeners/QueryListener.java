/*
 * Callback receiving a query's IapResult together with the resulting Inventory.
 */
package com.fennolin.origins.iap.listeners;

import com.fennolin.origins.iap.IapResult;
import com.fennolin.origins.iap.Inventory;

public interface QueryListener {
	
	public void onQueryFinished(IapResult result, Inventory inventory);
}
