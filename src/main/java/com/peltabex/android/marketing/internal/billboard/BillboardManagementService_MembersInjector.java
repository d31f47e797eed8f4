/*
 * Fills the two @Inject fields of BillboardManagementService from providers. injectMembers asks
 * each provider for a value on every call and assigns it straight to the service's package-private
 * field, which is why those fields are not private.
 */
package com.peltabex.android.marketing.internal.billboard;

import dagger.MembersInjector;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import javax.inject.Provider;

public final class BillboardManagementService_MembersInjector
        implements MembersInjector<BillboardManagementService> {

    private final Provider<PeltabexContext> mPeltabexProvider;

    private final Provider<MarketingContentStore> mContentStoreProvider;

    public BillboardManagementService_MembersInjector(Provider<PeltabexContext> mPeltabexProvider,
                                                      Provider<MarketingContentStore> mContentStoreProvider) {
        this.mPeltabexProvider = mPeltabexProvider;
        this.mContentStoreProvider = mContentStoreProvider;
    }

    /**
     * Static factory that does the same as the constructor.
     */
    public static MembersInjector<BillboardManagementService> create(
            Provider<PeltabexContext> mPeltabexProvider,
            Provider<MarketingContentStore> mContentStoreProvider) {
        return new BillboardManagementService_MembersInjector(mPeltabexProvider, mContentStoreProvider);
    }

    /**
     * The context is set before the content store; neither value is checked for null here.
     */
    @Override
    public void injectMembers(BillboardManagementService instance) {
        injectMPeltabex(instance, mPeltabexProvider.get());
        injectMContentStore(instance, mContentStoreProvider.get());
    }

    /**
     * Static setters let one field be assigned directly, without going through a provider.
     */
    public static void injectMPeltabex(
            BillboardManagementService instance, PeltabexContext mPeltabex) {
        instance.mPeltabex = mPeltabex;
    }

    public static void injectMContentStore(
            BillboardManagementService instance, MarketingContentStore mContentStore) {
        instance.mContentStore = mContentStore;
    }
}
