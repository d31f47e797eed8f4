/*
 * Each get() resolves a PeltabexContext from its provider and passes it to the module's
 * provideInAppBillingConnection, returning the result only if it is non-null.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;

import javax.inject.Provider;

/**
 * Dagger factory for the in-app billing connection, built from the module and an PeltabexContext
 * provider.
 */
public final class ContentModule_ProvideInAppBillingConnectionFactory implements Factory<InAppBillingConnection> {
    private final ContentModule module;
    private final Provider<PeltabexContext> peltabexProvider;

    public ContentModule_ProvideInAppBillingConnectionFactory(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        this.module = module;
        this.peltabexProvider = peltabexProvider;
    }

    @Override
    public InAppBillingConnection get() {
        // The context is fetched on every call and nothing is kept, so two get() calls make two
        // separate module calls. A null connection throws NullPointerException instead of reaching
        // the injection site.
        return Preconditions.checkNotNull(this.module.provideInAppBillingConnection(this.peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * create only wraps its arguments, and no provider is queried until get() runs.
     */
    public static ContentModule_ProvideInAppBillingConnectionFactory create(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        return new ContentModule_ProvideInAppBillingConnectionFactory(module, peltabexProvider);
    }

    /**
     * Static variant that takes the module and an already resolved context directly, so no
     * Provider is involved; the same null check applies.
     */
    public static InAppBillingConnection proxyProvideInAppBillingConnection(ContentModule instance, PeltabexContext peltabex) {
        return Preconditions.checkNotNull(instance.provideInAppBillingConnection(peltabex), "Cannot return null from a non-@Nullable @Provides method");
    }
}
