/*
 * Stand-in for the AppsFlyer attribution library, an ad service that is not rebuilt here. There
 * is no attribution server: calls are written to the log under the tag AppsFlyer, conversion data
 * is reported as unavailable and every purchase validation fails.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String appKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        Log.d(TAG, "init " + appKey);
        return this;
    }

    public void startTracking(Application application, String appKey) {
        Log.d(TAG, "startTracking " + appKey);
        if (conversionListener != null) {
            // The failure comes at once, inside this call; the library reports conversion data
            // later, from its server.
            conversionListener.onInstallConversionFailure("no attribution server");
        }
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "debug log " + debug);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature,
                                              String purchaseData, String price, String currency,
                                              Map<String, String> additionalParameters) {
        Log.d(TAG, "validateAndTrackInAppPurchase " + purchaseData + " " + price + " " + currency);
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("no validation server");
        }
    }
}
