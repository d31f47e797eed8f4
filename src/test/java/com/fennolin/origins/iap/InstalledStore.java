/*
 * Creates a StandInStore with two euro products and makes it what Robolectric returns when the app
 * binds the in-app billing service. It registers a service in the store's package with the BIND
 * action filter. It then maps a bind for that action, restricted to the store's package, onto the
 * store object. It must run before AppActivity is built, as IapUtilsConnectorTest.start does.
 */
package com.fennolin.origins.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.StandInStore;

/** The device's store app with the stand-in billing service, installed before the game starts. */
public final class InstalledStore {

    public static StandInStore install(Application application) {
        StandInStore store = new StandInStore(application);
        // Prices are in micros: 990000 is 0.99 EUR and 3990000 is 3.99 EUR.
        store.addProduct("gems_100", "100 gems", 990000, "EUR");
        store.addProduct("gems_500", "500 gems", 3990000, "EUR");
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage("com.android.vending"), service, store);
        return store;
    }
}
