/*
 * Callback receiving the IapResult that ends billing setup.
 */
package com.fennolin.origins.iap.listeners;

import com.fennolin.origins.iap.IapResult;

public interface SetupListener {
	public void onSetupFinished(IapResult result);
}
