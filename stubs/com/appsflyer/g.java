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

public class g {
    private static final String TAG = "AppsFlyer";
    private static final g INSTANCE = new g();

    private e conversionListener;
    private f validatorListener;

    public static g c() {
        return INSTANCE;
    }

    /** init */
    public g a(String appKey, e listener, Context context) {
        conversionListener = listener;
        Log.d(TAG, "init " + appKey);
        return this;
    }

    /** startTracking */
    public void a(Application application, String appKey) {
        Log.d(TAG, "startTracking " + appKey);
        if (conversionListener != null) {
            conversionListener.a("no attribution server");
        }
    }

    /** setDebugLog */
    public void a(boolean debug) {
        Log.d(TAG, "debug log " + debug);
    }

    /** registerValidatorListener */
    public void a(Context context, f listener) {
        validatorListener = listener;
    }

    /** trackEvent */
    public void a(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    /** validateAndTrackInAppPurchase */
    public void a(Context context, String publicKey, String signature, String purchaseData,
                  String price, String currency, Map<String, String> additionalParameters) {
        Log.d(TAG, "validateAndTrackInAppPurchase " + purchaseData + " " + price + " " + currency);
        if (validatorListener != null) {
            validatorListener.a("no validation server");
        }
    }
}
