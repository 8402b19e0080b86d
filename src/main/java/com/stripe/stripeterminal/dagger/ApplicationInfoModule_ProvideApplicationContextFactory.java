/*
 * Hands out the Android Context held by ApplicationInfoModule, with each get call delegating to
 * the module's provideApplicationContext. The static helper lets code fetch the context from a
 * module without building a factory.
 */
package com.stripe.stripeterminal.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationInfoModule_ProvideApplicationContextFactory implements Factory<Context> {
    private final ApplicationInfoModule module;

    public ApplicationInfoModule_ProvideApplicationContextFactory(ApplicationInfoModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        return provideApplicationContext(module);
    }

    public static ApplicationInfoModule_ProvideApplicationContextFactory create(
            ApplicationInfoModule module) {
        return new ApplicationInfoModule_ProvideApplicationContextFactory(module);
    }

    public static Context provideApplicationContext(ApplicationInfoModule instance) {
        // A module that returns no context raises NullPointerException here, so a Context injected
        // through this path is never null.
        return Preconditions.checkNotNull(instance.provideApplicationContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
