/*
 * Wires the marketing component's object graph by hand, in the shape of Dagger output. The
 * constructor builds every provider once, and each accessor just calls get on one of them.
 * Providers wrapped in DoubleCheck create their object on the first get and return it from then
 * on, so the store, the cache manager and the action context are shared within a component. Plain
 * factories build a new object on every call. The action context depends on the cache manager, so
 * asking for the action context first also creates the cache.
 */
package com.peltabex.android.marketing.internal.content;

import com.google.gson.Gson;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService_MembersInjector;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

/**
 * The marketing component, written the way Dagger generates one: the content store, the cache
 * and the action context are one per component; the mediators and the timer are made on each
 * request.
 */
public final class DaggerMarketingComponent implements MarketingComponent {
    private final Provider<PeltabexContext> peltabexProvider;
    private final Provider<MarketingContentStore> marketingContentStoreProvider;
    private final Provider<CacheManager> provideCacheManagerProvider;
    private final Provider<MarketingContentActions.MarketingContentActionContext> actionContextProvider;
    private final Provider<FlexibleInAppContentMediator> provideFlexibleContentMediatorProvider;
    private final Provider<NoViewContentMediator> provideNoViewContentMediatorProvider;
    private final Provider<InAppBillingConnection> provideInAppBillingConnectionProvider;
    private final Provider<PauseableTimer> providePauseableTimerProvider;
    private final MembersInjector<BillboardManagementService> billboardManagementServiceMembersInjector;

    private DaggerMarketingComponent(ContentModule contentModule, PeltabexContext peltabex) {
        // Holds the given context and returns that same instance on every get.
        peltabexProvider = InstanceFactory.create(peltabex);
        // The store is built lazily on the first get, and DoubleCheck locks that first creation so
        // two threads still end up with one store.
        marketingContentStoreProvider = DoubleCheck.provider(new dagger.internal.Provider<MarketingContentStore>() {
            @Override
            public MarketingContentStore get() {
                return new MarketingContentStore();
            }
        });
        // The cache's fall-back to the stub is decided once, on the first get, and then holds for
        // the component's life.
        provideCacheManagerProvider = DoubleCheck.provider(
                ContentModule_ProvideCacheManagerFactory.create(contentModule, peltabexProvider));
        actionContextProvider = DoubleCheck.provider(
                new dagger.internal.Provider<MarketingContentActions.MarketingContentActionContext>() {
                    @Override
                    public MarketingContentActions.MarketingContentActionContext get() {
                        // Each component gets one Gson and the single cached cache manager, so all
                        // content sees the same cache.
                        return new MarketingContentActions.MarketingContentActionContext(
                                peltabexProvider.get(), new Gson(), provideCacheManagerProvider.get());
                    }
                });
        // These are not wrapped in DoubleCheck, so each call to the matching accessor returns a
        // new mediator, connection or timer.
        provideFlexibleContentMediatorProvider = ContentModule_ProvideFlexibleContentMediatorFactory.create(contentModule);
        provideNoViewContentMediatorProvider = ContentModule_ProvideNoViewContentMediatorFactory.create(contentModule);
        provideInAppBillingConnectionProvider =
                ContentModule_ProvideInAppBillingConnectionFactory.create(contentModule, peltabexProvider);
        providePauseableTimerProvider = ContentModule_ProvidePauseableTimerFactory.create(contentModule);
        // Gets the same store provider as contentStore, which returns a single store per
        // component.
        billboardManagementServiceMembersInjector =
                BillboardManagementService_MembersInjector.create(peltabexProvider, marketingContentStoreProvider);
    }

    /**
     * Each call makes a separate component with its own store, cache and action context.
     */
    public static MarketingComponent create(PeltabexContext peltabex) {
        return new DaggerMarketingComponent(new ContentModule(), peltabex);
    }

    @Override
    public void inject(BillboardManagementService service) {
        billboardManagementServiceMembersInjector.injectMembers(service);
    }

    @Override
    public MarketingContentStore contentStore() {
        return marketingContentStoreProvider.get();
    }

    @Override
    public MarketingContentActions.MarketingContentActionContext actionContext() {
        return actionContextProvider.get();
    }

    @Override
    public FlexibleInAppContentMediator flexibleContentMediator() {
        return provideFlexibleContentMediatorProvider.get();
    }

    @Override
    public NoViewContentMediator noViewContentMediator() {
        return provideNoViewContentMediatorProvider.get();
    }

    @Override
    public InAppBillingConnection inAppBillingConnection() {
        return provideInAppBillingConnectionProvider.get();
    }

    /** A timer for content's delayed actions, working on the component's action context. */
    PauseableTimer pauseableTimer() {
        PauseableTimer timer = providePauseableTimerProvider.get();
        // The timer is new on each call and is given the shared action context before it is
        // returned.
        timer.setActionContext(actionContext());
        return timer;
    }
}
