/*
 * Supplies a FlexibleInAppContentMediator by delegating to the module's
 * provideFlexibleContentMediator, which needs no other dependency.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideFlexibleContentMediatorFactory implements Factory<FlexibleInAppContentMediator> {
    private final ContentModule module;

    public ContentModule_ProvideFlexibleContentMediatorFactory(ContentModule module) {
        this.module = module;
    }

    @Override
    public FlexibleInAppContentMediator get() {
        // The module is called again on every get(), so whether one mediator is reused is up to
        // the module. A null result throws NullPointerException through checkNotNull rather than
        // being injected.
        return Preconditions.checkNotNull(this.module.provideFlexibleContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ContentModule_ProvideFlexibleContentMediatorFactory create(ContentModule module) {
        return new ContentModule_ProvideFlexibleContentMediatorFactory(module);
    }

    /**
     * Static path that makes the same null-checked call on a module the caller supplies, without
     * building a factory.
     */
    public static FlexibleInAppContentMediator proxyProvideFlexibleContentMediator(ContentModule instance) {
        return Preconditions.checkNotNull(instance.provideFlexibleContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
