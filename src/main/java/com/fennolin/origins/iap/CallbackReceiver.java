/*
 * Forwards every received broadcast to a single Listener and ignores the intent's contents. A null
 * listener turns each broadcast into a no-op.
 */
package com.fennolin.origins.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    public interface Listener {
        void onReceived();
    }

    private final Listener listener;

    public CallbackReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceived();
        }
    }
}
