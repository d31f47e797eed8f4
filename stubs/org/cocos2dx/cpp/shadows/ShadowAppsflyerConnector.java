/*
 * Stand-in for the native game (cocos2d-x C++): a Robolectric shadow that receives
 * AppsflyerConnector's native callback and writes it to the log under the tag NativeGame.
 */
package org.cocos2dx.cpp.shadows;

import android.util.Log;

import com.fennolin.origins.appsflyers.AppsflyerConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppsflyerConnector.class)
public class ShadowAppsflyerConnector {

    @Implementation
    protected static void onTrackingIapCallback(String platform, String deviceId, String productId, String price,
                                                String receipt, String currency, String purchaseOrderId, String error) {
        Log.i("NativeGame", "AppsflyerConnector.onTrackingIapCallback(" + platform + ", " + productId + ", "
                + price + ", " + currency + ", " + purchaseOrderId + ", " + error + ")");
    }
}
