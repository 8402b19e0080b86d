/*
 * Assembles ApiRequestFactory objects from four dependencies: application information, a location
 * handler, a session token manager and a terminal status manager. create wraps four providers in a
 * factory, and get resolves them in a fixed order on every call and passes the results to
 * newInstance, which calls the constructor. Nothing is cached, so each get returns a new
 * ApiRequestFactory, while the dependencies it receives are whatever the providers return, shared
 * or fresh.
 */
package com.stripe.stripeterminal.api;

import com.stripe.stripeterminal.LocationHandler;
import com.stripe.stripeterminal.SessionTokenManager;
import com.stripe.stripeterminal.TerminalStatusManager;
import com.stripe.stripeterminal.model.internal.ApplicationInformation;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiRequestFactory_Factory implements Factory<ApiRequestFactory> {
    private final Provider<ApplicationInformation> appInfoProvider;

    private final Provider<LocationHandler> locationHandlerProvider;

    private final Provider<SessionTokenManager> sessionTokenManagerProvider;

    private final Provider<TerminalStatusManager> statusManagerProvider;

    public ApiRequestFactory_Factory(Provider<ApplicationInformation> appInfoProvider,
                                     Provider<LocationHandler> locationHandlerProvider,
                                     Provider<SessionTokenManager> sessionTokenManagerProvider,
                                     Provider<TerminalStatusManager> statusManagerProvider) {
        this.appInfoProvider = appInfoProvider;
        this.locationHandlerProvider = locationHandlerProvider;
        this.sessionTokenManagerProvider = sessionTokenManagerProvider;
        this.statusManagerProvider = statusManagerProvider;
    }

    @Override
    public ApiRequestFactory get() {
        // Argument order must match the ApiRequestFactory constructor: appInfo, locationHandler,
        // sessionTokenManager, statusManager. The order of these get calls also sets the order in
        // which any provider side effects run.
        return newInstance(appInfoProvider.get(), locationHandlerProvider.get(), sessionTokenManagerProvider.get(), statusManagerProvider.get());
    }

    public static ApiRequestFactory_Factory create(Provider<ApplicationInformation> appInfoProvider,
                                                   Provider<LocationHandler> locationHandlerProvider,
                                                   Provider<SessionTokenManager> sessionTokenManagerProvider,
                                                   Provider<TerminalStatusManager> statusManagerProvider) {
        return new ApiRequestFactory_Factory(appInfoProvider, locationHandlerProvider, sessionTokenManagerProvider, statusManagerProvider);
    }

    public static ApiRequestFactory newInstance(ApplicationInformation appInfo,
                                                LocationHandler locationHandler,
                                                SessionTokenManager sessionTokenManager,
                                                TerminalStatusManager statusManager) {
        return new ApiRequestFactory(appInfo, locationHandler, sessionTokenManager, statusManager);
    }
}
