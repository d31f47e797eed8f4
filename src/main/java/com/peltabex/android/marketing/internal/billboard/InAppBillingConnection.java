package com.peltabex.android.marketing.internal.billboard;

import com.peltabex.android.PeltabexContext;

/**
 * The connection that marketing content's purchases go through; it belongs to the application's
 * Peltabex context.
 */
public class InAppBillingConnection {
    /**
     * Set once at construction; the connection never switches to another context.
     */
    private final PeltabexContext mPeltabex;

    public InAppBillingConnection(PeltabexContext peltabex) {
        mPeltabex = peltabex;
    }
}
