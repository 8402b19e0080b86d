/*
 * Builds ApiClient objects from a base URL string and an OkHttpClient, both supplied by providers.
 * get resolves both providers on each call and delegates to newInstance, which can also build an
 * ApiClient directly without providers.
 */
package com.stripe.stripeterminal.api;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApiClient_Factory implements Factory<ApiClient> {
    private final Provider<String> baseUrlProvider;

    private final Provider<OkHttpClient> clientProvider;

    public ApiClient_Factory(Provider<String> baseUrlProvider,
                             Provider<OkHttpClient> clientProvider) {
        this.baseUrlProvider = baseUrlProvider;
        this.clientProvider = clientProvider;
    }

    @Override
    public ApiClient get() {
        return newInstance(baseUrlProvider.get(), clientProvider.get());
    }

    public static ApiClient_Factory create(Provider<String> baseUrlProvider,
                                           Provider<OkHttpClient> clientProvider) {
        return new ApiClient_Factory(baseUrlProvider, clientProvider);
    }

    /**
     * Arguments pass straight to the ApiClient constructor with no null checks at this level.
     */
    public static ApiClient newInstance(String baseUrl, OkHttpClient client) {
        return new ApiClient(baseUrl, client);
    }
}
