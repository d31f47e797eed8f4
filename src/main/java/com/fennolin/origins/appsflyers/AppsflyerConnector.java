/*
 * Wraps the AppsFlyer SDK behind static methods and reports purchase-validation failures to native
 * code through onTrackingIapCallback. init must run first. It reads the app key and public key
 * from the manifest meta-data, and only if that read succeeds does it set initialized, start the
 * SDK and register a validator listener. trackPurchase parks its arguments in pendingPurchase so
 * that the listener, which runs later, can report a failure with them.
 */
package com.fennolin.origins.appsflyers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerConnector {

    /**
     * Set only by init. It stays false until the meta-data read succeeds, and both tracking
     * methods return early while it is false.
     */
    private static boolean initialized;
    private static String publicKey;
    private static Context appContext;

    public static void init(final Activity activity) {
        appContext = activity.getApplicationContext();

        // Attribution results are only logged, one line per attribute, and nothing is stored or
        // forwarded.
        AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                for (String attrName : map.keySet()) {
                    Log.d("AppsFlyer_4.8.7", "attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String s) {
                Log.d("AppsFlyer_4.8.7", "error getting conversion data: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String attrName : map.keySet()) {
                    Log.d("AppsFlyer_4.8.7", "attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d("AppsFlyer_4.8.7", "error onAttributionFailure : " + s);
            }
        };

        String appKey = "";
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // Bundle.getString returns null for an absent key, so init still succeeds without
            // either key. A null metaData bundle throws here instead, is caught below and leaves
            // the connector uninitialized.
            appKey = metaData.getString("com.appsflyer.app_key");
            // Only trackPurchase uses this key, and it skips validation entirely when the key is
            // null or empty.
            publicKey = metaData.getString("android.app.public_key");
            initialized = true;
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            initialized = false;
        }
        catch (NullPointerException nullPointerException) {
            initialized = false;
        }
        
        if (!initialized)
            return;

        AppsFlyerLib.getInstance().init(appKey, listener, appContext);   

        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appKey);

        AppsFlyerLib.getInstance().setDebugLog(true);

        AppsFlyerLib.getInstance().registerValidatorListener(appContext, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                Log.d("AppsFlyer_4.8.7", "onValidateInApp success");
                pendingPurchase = null;
            }

            @Override
            public void onValidateInAppFailure(String s) {
                Log.d("AppsFlyer_4.8.7", "onValidateInAppFailure called " + s);
                // Only a failure with a parked purchase reaches native code. deviceId and receipt
                // are sent empty, and the SDK's error text goes last.
                if (pendingPurchase != null) {
                    onTrackingIapCallback("Android", "", pendingPurchase.productId, pendingPurchase.price, "", pendingPurchase.currency, pendingPurchase.orderId, s);
                    pendingPurchase = null;
                }
            }
        });
    }

    // -----------------------------------------------
    // EVENTS
    public static boolean trackEvent(String eventName, String[] eventKey, Object[] eventValue){
        // eventValue must be at least as long as eventKey, or the copy loop throws
        // ArrayIndexOutOfBoundsException. A repeated key keeps its later value.
        if(!initialized)
            return false;

        Map<String, Object> eventValues = new HashMap<>();
        for (int i = 0; i < eventKey.length; ++i) {
            eventValues.put(eventKey[i], eventValue[i]);
        }

        AppsFlyerLib.getInstance().trackEvent(appContext, eventName, eventValues);
        return true;
    }

    // -----------------------------------------------
    // IN APP PURCHASES
    static class PurchaseData {
        String productId;
        String price;
        String currency;
        String orderId;

        PurchaseData(String productId, String price, String currency, String orderId) {
            this.productId = productId;
            this.price = price;
            this.currency = currency;
            this.orderId = orderId;
        }
    }

    /**
     * This is a single slot, so a second trackPurchase before the first result arrives overwrites
     * it.
     */
    private static PurchaseData pendingPurchase;

    public static void trackPurchase(String productId, float price, String currency, String orderId) {
        if (!initialized || publicKey == null || publicKey.isEmpty())
            return;
        
        // The float price travels as its String.valueOf text, so 0.99f becomes "0.99", both to the
        // SDK and in any failure report.
        pendingPurchase = new PurchaseData(productId, String.valueOf(price), currency, orderId);
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
                appContext,
                publicKey,
                orderId,
                currency,
                String.valueOf(price),
                productId,
                null);
    }

    public native static void onTrackingIapCallback(String platform, String deviceId, String productId, String price, String receipt, String currency, String purchaseOrderId, String error);
}
