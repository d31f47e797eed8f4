/*
 * Wraps the store's billing service for setup, inventory queries, purchases and consumption.
 * startSetup must finish with success before any other call, because service() throws until
 * setupDone is true and the connection holds a service. Queries and consumes run on one background
 * thread and report on the main thread through finish, which ends the locker's operation first. A
 * purchase flow ends its operation in handleActivityResult, or at once when the flow cannot start.
 * Failures the helper finds itself carry negative response codes, while store errors keep the
 * store's own code.
 */
package com.fennolin.origins.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.fennolin.origins.iap.exceptions.IapException;
import com.fennolin.origins.iap.exceptions.IapResultException;
import com.fennolin.origins.iap.listeners.PurchaseFinishedListener;
import com.fennolin.origins.iap.listeners.PurchaseResultListener;
import com.fennolin.origins.iap.listeners.QueryListener;
import com.fennolin.origins.iap.listeners.SetupListener;
import com.fennolin.origins.iap.service.BillingServiceConnection;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Talks to the store's in-app billing service (API version 3, product type inapp). The store is
 * asked on a background thread and listeners hear the outcome on the main thread. One operation
 * runs at a time: a purchase flow lasts until its activity result is handled.
 */
public class IapHelper {
    private static final String TAG = "IapHelper";
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private final BillingServiceConnection connection;
    private final AsyncLocker locker = new AsyncLocker();
    /**
     * A single thread, so background queries and consumes run one after another, in the order they
     * are submitted.
     */
    private final Executor background = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Written by the setup listener and read by service() and canMakePayments; it stays false when
     * setup fails.
     */
    private boolean setupDone = false;
    /**
     * Together with purchaseListener, this describes the purchase flow in progress;
     * handleActivityResult matches this code and treats a null listener as no flow running.
     */
    private int purchaseRequestCode;
    private PurchaseResultListener purchaseListener;

    public IapHelper(Context context, AppActivity activity) {
        this.context = context;
        this.connection = new BillingServiceConnection(context);
    }

    public void startSetup() {
        connection.setListener(new SetupListener() {
            @Override
            public void onSetupFinished(IapResult result) {
                // Only a successful setup enables the other calls; after a failed one they keep
                // throwing IapException.
                setupDone = result.isSuccess();
                IapLogger.log(TAG, "Setup finished: " + result);
            }
        });
        connection.connect();
    }

    public boolean canMakePayments() {
        // Both must hold: a successful setup and the connection's own billing-support check.
        return setupDone && connection.isBillingSupported();
    }

    private IInAppBillingService service() throws IapException {
        IInAppBillingService service = connection.getService();
        // Checked on the caller's thread before any operation begins, so a missing setup throws
        // without touching the locker.
        if (!setupDone || service == null) {
            throw new IapException("In-app billing is not set up.");
        }
        return service;
    }

    private static int responseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // A missing key or a value that is not a number counts as 0, which is success; a Long 7
        // gives 7.
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private void finish(final Runnable callback) {
        // The operation ends before the callback is posted, so a listener may start the next
        // operation from inside its own callback.
        locker.endOperation();
        mainThread.post(callback);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryListener listener) throws IapException {
        // Taken before beginOperation, so a failure here leaves no operation started.
        final IInAppBillingService service = service();
        locker.beginOperation("refresh inventory");
        background.execute(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                // Starts as success and is replaced by the failure that stops the query; the
                // listener still gets the inventory, holding whatever was read before that point.
                IapResult result = new IapResult(0, "Inventory refresh successful.");
                try {
                    queryPurchases(service, inventory);
                    if (querySkuDetails) {
                        querySkuDetails(service, skus, inventory);
                    }
                } catch (RemoteException e) {
                    result = new IapResult(-1001, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IapResult(-1002, "Error parsing JSON response while refreshing inventory.");
                } catch (IapResultException e) {
                    result = e.getResponse();
                }
                // A final copy is needed so the anonymous Runnable can capture it.
                final IapResult outcome = result;
                finish(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryFinished(outcome, inventory);
                    }
                });
            }
        });
    }

    private void queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException, IapResultException {
        String continuationToken = null;
        // Owned items come back in pages; each page's continuation token goes to the next call
        // until the store returns none or an empty one.
        do {
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE, continuationToken);
            int response = responseCode(owned);
            if (response != 0) {
                throw new IapResultException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are read by the same index, so the item id, signature and data at
            // position i belong to one purchase.
            for (int i = 0; i < data.size(); i++) {
                // optString gives an empty token when purchaseToken is absent; the Purchase
                // constructor also parses the data for its order id and may throw JSONException.
                String token = new JSONObject(data.get(i)).optString("purchaseToken");
                inventory.pendingPurchases.add(new Purchase(ITEM_TYPE, token, skus.get(i), signatures.get(i), data.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
    }

    private void querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inventory)
            throws RemoteException, JSONException, IapResultException {
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the given list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE, query);
        int response = responseCode(details);
        if (response != 0) {
            throw new IapResultException(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails product = new SkuDetails(json);
            // Keyed by product id, so a repeated id keeps the later details, while the
            // LinkedHashMap keeps the order in which the store listed them.
            inventory.skuDetails.put(product.sku, product);
        }
    }

    /**
     * Asks the store to buy the product and shows its purchase screen; the outcome arrives through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity caller, String sku, int requestCode,
                                   PurchaseResultListener listener) throws IapException {
        IInAppBillingService service = service();
        // On success the operation stays open until handleActivityResult; each failure path below
        // ends it itself.
        locker.beginOperation("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE, "");
            int response = responseCode(buy);
            if (response != 0) {
                locker.endOperation();
                // Failures in this method reach the listener at once on the calling thread, not
                // through the main-thread handler.
                listener.onPurchaseResult(new IapResult(response, "Unable to buy item"), null, null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Saved before the screen starts so that handleActivityResult can recognise its
            // result.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            caller.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            locker.endOperation();
            listener.onPurchaseResult(new IapResult(-1004, "Failed to send intent."), null, null);
        } catch (RemoteException e) {
            locker.endOperation();
            listener.onPurchaseResult(new IapResult(-1001, "Remote exception while starting purchase flow"), null, null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when the request code is not that of the
     * running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request, or one that arrives when no flow is in progress, is left
        // for the caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseResultListener listener = purchaseListener;
        // The listener is cleared and the operation ended before any listener call, so the same
        // result cannot be handled twice and the listener may start a new operation.
        purchaseListener = null;
        locker.endOperation();
        if (data == null) {
            listener.onPurchaseResult(new IapResult(-1002, "Null data in purchase result"), null, null);
            return true;
        }
        // With no extras the response code reads as 0, so RESULT_OK without extras goes on to the
        // success branch and fails only on missing purchase data or signature (-1008).
        int response = responseCode(data.getExtras() != null ? data.getExtras() : new Bundle());
        if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onPurchaseResult(new IapResult(-1008, "Null purchase data or signature"), null, data);
                return true;
            }
            try {
                JSONObject json = new JSONObject(purchaseData);
                Purchase purchase = new Purchase(ITEM_TYPE, json.optString("purchaseToken"),
                        json.optString("productId"), signature, purchaseData);
                listener.onPurchaseResult(new IapResult(0, "Success"), purchase, data);
            } catch (JSONException e) {
                listener.onPurchaseResult(new IapResult(-1002, "Failed to parse purchase data."), null, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseResult(new IapResult(response, "Problem purchasing item."), null, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseResult(new IapResult(-1005, "User canceled."), null, data);
        } else {
            listener.onPurchaseResult(new IapResult(-1006, "Unknown purchase response."), null, data);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final PurchaseFinishedListener listener) throws IapException {
        final IInAppBillingService service = service();
        locker.beginOperation("consume");
        background.execute(new Runnable() {
            @Override
            public void run() {
                IapResult result;
                try {
                    // The consume call returns the store's code directly instead of in a Bundle; 0
                    // means consumed.
                    int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
                    result = response == 0
                            ? new IapResult(0, "Successful consume of sku " + purchase.getSku())
                            : new IapResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IapResult(-1001, "Remote exception while consuming. " + purchase);
                }
                final IapResult outcome = result;
                finish(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFinished(purchase, outcome);
                    }
                });
            }
        });
    }
}
