/*
 * Supplies the Clock from ApplicationInfoModule. get forwards to the static provideClock, which
 * asks the module on every call, and whether the same Clock comes back each time is up to the
 * module.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.stripeterminal.model.internal.Clock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationInfoModule_ProvideClockFactory implements Factory<Clock> {
    private final ApplicationInfoModule module;

    public ApplicationInfoModule_ProvideClockFactory(ApplicationInfoModule module) {
        this.module = module;
    }

    @Override
    public Clock get() {
        return provideClock(module);
    }

    public static ApplicationInfoModule_ProvideClockFactory create(ApplicationInfoModule module) {
        return new ApplicationInfoModule_ProvideClockFactory(module);
    }

    public static Clock provideClock(ApplicationInfoModule instance) {
        // Throws NullPointerException with this message when the module yields a null clock.
        return Preconditions.checkNotNull(instance.provideClock(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
