/*
 * Binds to the Play Store in-app billing service and reports the setup outcome to a SetupListener.
 * setListener must be called before connect, because each report is dropped while the listener is
 * null. When no service resolves, connect reports code 3 at once; otherwise it starts a bind, and
 * Android then calls onServiceConnected. That method wraps the binder, asks for version 3 "inapp"
 * support and reports 0, the service's own non-zero code, or -1001 on a RemoteException.
 */
package com.fennolin.origins.iap.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.fennolin.origins.iap.IapLogger;
import com.fennolin.origins.iap.IapResult;
import com.fennolin.origins.iap.listeners.SetupListener;

import java.util.List;

public class BillingServiceConnection implements ServiceConnection {
    final String TAG = "IapServiceConnection";

    private Context context;
    private boolean billingSupported;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers of
     * getService must check it.
     */
    private IInAppBillingService service;
	private SetupListener listener;
    
	public BillingServiceConnection(Context context) {
		this.context = context;

		billingSupported = false;
	}

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }

    public void connect() {
        Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // Naming the package makes the intent explicit, which newer Android versions require for
        // bindService.
        billingServiceIntent.setPackage("com.android.vending");
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(billingServiceIntent, 0);

        if (list != null && !list.isEmpty()) {
            context.bindService(billingServiceIntent, this, Context.BIND_AUTO_CREATE);
        }
        else {
        	if (listener != null) {
        		listener.onSetupFinished(new IapResult(3, "Billing service unavailable on device."));
        	}
        }
    }

    public boolean isBillingSupported() {
        return billingSupported;
    }

    public IInAppBillingService getService() {
    	return service;
    }
    
	@Override
	public void onServiceDisconnected(ComponentName name) {
        service = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = IInAppBillingService.Stub.asInterface(service);

        String packageName = context.getPackageName();

        try {
            // Asks for API version 3 and item type "inapp"; 0 means supported, and any other value
            // is passed on as the result code.
            int response = this.service.isBillingSupported(3, packageName, "inapp");
            
            if (response != 0) {
            	if (listener != null) {
                    listener.onSetupFinished(new IapResult(response, "Error checking for billing v3 support."));            		
            	}
                
                // billingSupported stays false on this path, and the success log and report are
                // skipped.
                return;
            }
            
            billingSupported = true;
        }
        catch (RemoteException e) {
        	if (listener != null) {
                listener.onSetupFinished(new IapResult(-1001, "RemoteException while setting up in-app billing."));        		
        	}

            e.printStackTrace();

        	return;
        }

        IapLogger.log(TAG, "In-app billing version 3 supported for " + packageName);

    	if (listener != null) {
            listener.onSetupFinished(new IapResult(0, "Setup successful."));
    	}
	}
}
