/*
 * Stand-in for AppsFlyer's in-app purchase validation listener: success or failure.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
