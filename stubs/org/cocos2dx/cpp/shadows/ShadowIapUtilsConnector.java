/*
 * Stand-in for the native game (cocos2d-x C++): a Robolectric shadow that receives
 * IapUtilsConnector's native callbacks and writes them to the log under the tag NativeGame.
 */
package org.cocos2dx.cpp.shadows;

import android.util.Log;

import com.fennolin.origins.iap.IapUtilsConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IapUtilsConnector.class)
public class ShadowIapUtilsConnector {

    @Implementation
    protected static void onPurchaseActionCallback(String message) {
        Log.i("NativeGame", "IapUtilsConnector.onPurchaseActionCallback(" + message + ")");
    }

    @Implementation
    protected static void onPurchaseResponseCallback(int resultCode, String purchaseState, String receipt,
                                                     String signature, String orderId, String signedData) {
        Log.i("NativeGame", "IapUtilsConnector.onPurchaseResponseCallback(" + resultCode + ", " + purchaseState
                + ", " + receipt + ", " + signature + ", " + orderId + ", " + signedData + ")");
    }

    @Implementation
    protected static void onProductsValidatedCallback(String productsJson) {
        Log.i("NativeGame", "IapUtilsConnector.onProductsValidatedCallback(" + productsJson + ")");
    }

    @Implementation
    protected static void onPendingPurchasesLoadedCallback(String pendingPurchaseJson) {
        Log.i("NativeGame", "IapUtilsConnector.onPendingPurchasesLoadedCallback(" + pendingPurchaseJson + ")");
    }
}
