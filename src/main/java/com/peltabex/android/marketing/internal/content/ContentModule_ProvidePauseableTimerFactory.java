/*
 * Supplies a PauseableTimer from the module's providePauseableTimer, holding only the module
 * reference.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvidePauseableTimerFactory implements Factory<PauseableTimer> {
    private final ContentModule module;

    public ContentModule_ProvidePauseableTimerFactory(ContentModule module) {
        this.module = module;
    }

    @Override
    public PauseableTimer get() {
        // Nothing is cached, so each get() asks the module again and whether timers are shared is
        // up to the module; null fails with NullPointerException.
        return Preconditions.checkNotNull(this.module.providePauseableTimer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ContentModule_ProvidePauseableTimerFactory create(ContentModule module) {
        return new ContentModule_ProvidePauseableTimerFactory(module);
    }

    /**
     * Static form that makes the same checked call on the given module.
     */
    public static PauseableTimer proxyProvidePauseableTimer(ContentModule instance) {
        return Preconditions.checkNotNull(instance.providePauseableTimer(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
