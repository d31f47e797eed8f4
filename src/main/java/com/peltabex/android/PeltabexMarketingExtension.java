package com.peltabex.android;

import com.peltabex.android.marketing.internal.content.DaggerMarketingComponent;
import com.peltabex.android.marketing.internal.content.MarketingComponent;

/**
 * The marketing extension: hands on the marketing component of the application.
 */
public class PeltabexMarketingExtension {
    private final MarketingComponent mComponent;

    public PeltabexMarketingExtension(PeltabexContext peltabex) {
        // Built once per extension; getComponent always returns this same instance.
        mComponent = DaggerMarketingComponent.create(peltabex);
    }

    public MarketingComponent getComponent() {
        return mComponent;
    }
}
