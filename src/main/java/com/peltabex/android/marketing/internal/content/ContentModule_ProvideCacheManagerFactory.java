package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import javax.inject.Provider;

/**
 * Dagger factory that builds a CacheManager through the module, resolving the PeltabexContext
 * lazily on each call.
 */
public final class ContentModule_ProvideCacheManagerFactory implements Factory<CacheManager> {
    private final ContentModule module;
    private final Provider<PeltabexContext> peltabexProvider;

    public ContentModule_ProvideCacheManagerFactory(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        this.module = module;
        this.peltabexProvider = peltabexProvider;
    }

    @Override
    public CacheManager get() {
        // A fresh PeltabexContext is fetched and provideCacheManager called on every get(), so no
        // instance is cached here; a null result throws instead of being injected.
        return Preconditions.checkNotNull(this.module.provideCacheManager(this.peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ContentModule_ProvideCacheManagerFactory create(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        return new ContentModule_ProvideCacheManagerFactory(module, peltabexProvider);
    }

    /**
     * Static path for callers that already hold a context; applies the same non-null rule as
     * get().
     */
    public static CacheManager proxyProvideCacheManager(ContentModule instance, PeltabexContext peltabex) {
        return Preconditions.checkNotNull(instance.provideCacheManager(peltabex), "Cannot return null from a non-@Nullable @Provides method");
    }
}
