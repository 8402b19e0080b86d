/*
 * Exposes the API URL string from ApiUrlModule as a factory, and each get asks the module again
 * rather than caching the value.
 */
package com.stripe.stripeterminal.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiUrlModule_ProvideApiUrlFactory implements Factory<String> {
    private final ApiUrlModule module;

    public ApiUrlModule_ProvideApiUrlFactory(ApiUrlModule module) {
        this.module = module;
    }

    @Override
    public String get() {
        return provideApiUrl(module);
    }

    public static ApiUrlModule_ProvideApiUrlFactory create(ApiUrlModule module) {
        return new ApiUrlModule_ProvideApiUrlFactory(module);
    }

    public static String provideApiUrl(ApiUrlModule instance) {
        // A null URL from the module throws NullPointerException with this message instead of
        // being injected.
        return Preconditions.checkNotNull(instance.provideApiUrl(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
