package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;

/**
 * The marketing parts of one application, as the marketing extension hands them on.
 */
public interface MarketingComponent {

    /**
     * Fills in the service's injected members, including the component's shared content store.
     */
    void inject(BillboardManagementService service);

    /**
     * In DaggerMarketingComponent this returns the same store on every call.
     */
    MarketingContentStore contentStore();

    MarketingContentActions.MarketingContentActionContext actionContext();

    /**
     * In DaggerMarketingComponent each call goes to the module factory again.
     */
    FlexibleInAppContentMediator flexibleContentMediator();

    NoViewContentMediator noViewContentMediator();

    InAppBillingConnection inAppBillingConnection();
}
