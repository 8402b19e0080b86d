/*
 * Supplies the COTS adapter as a plain Object from CotsModule, given an Android Context and a
 * SessionTokenManager. Unlike the other module factories here, neither get nor provideCotsAdapter
 * checks for null, and both are marked @Nullable, so a null from the module goes straight to
 * whoever injects it. Callers therefore must null-check the result and cast it to use it.
 */
package com.stripe.stripeterminal.dagger;

import android.content.Context;

import com.stripe.stripeterminal.SessionTokenManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.jetbrains.annotations.Nullable;

public final class CotsModule_ProvideCotsAdapterFactory implements Factory<Object> {
    private final CotsModule module;

    private final Provider<Context> contextProvider;

    private final Provider<SessionTokenManager> sessionTokenManagerProvider;

    public CotsModule_ProvideCotsAdapterFactory(CotsModule module,
                                                Provider<Context> contextProvider,
                                                Provider<SessionTokenManager> sessionTokenManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.sessionTokenManagerProvider = sessionTokenManagerProvider;
    }

    @Override
    @Nullable
    public Object get() {
        // Context is resolved before the session token manager on each call, matching the module
        // method's parameter order.
        return provideCotsAdapter(module, contextProvider.get(), sessionTokenManagerProvider.get());
    }

    public static CotsModule_ProvideCotsAdapterFactory create(CotsModule module,
                                                              Provider<Context> contextProvider,
                                                              Provider<SessionTokenManager> sessionTokenManagerProvider) {
        return new CotsModule_ProvideCotsAdapterFactory(module, contextProvider, sessionTokenManagerProvider);
    }

    @Nullable
    public static Object provideCotsAdapter(CotsModule instance, Context context,
                                            SessionTokenManager sessionTokenManager) {
        return instance.provideCotsAdapter(context, sessionTokenManager);
    }
}
