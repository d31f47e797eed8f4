/*
 * Supplies NoViewContentMediator instances by calling the module's provideNoViewContentMediator
 * with no arguments.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideNoViewContentMediatorFactory implements Factory<NoViewContentMediator> {
    private final ContentModule module;

    public ContentModule_ProvideNoViewContentMediatorFactory(ContentModule module) {
        this.module = module;
    }

    @Override
    public NoViewContentMediator get() {
        // Each get() makes a fresh module call with no caching here, and a null return throws
        // NullPointerException with the message shown.
        return Preconditions.checkNotNull(this.module.provideNoViewContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ContentModule_ProvideNoViewContentMediatorFactory create(ContentModule module) {
        return new ContentModule_ProvideNoViewContentMediatorFactory(module);
    }

    /**
     * Makes the same null-checked call, but on a module instance passed in, for use without a
     * factory object.
     */
    public static NoViewContentMediator proxyProvideNoViewContentMediator(ContentModule instance) {
        return Preconditions.checkNotNull(instance.provideNoViewContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
