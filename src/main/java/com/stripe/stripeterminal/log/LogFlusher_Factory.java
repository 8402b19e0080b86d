/*
 * Supplies LogFlusher objects for Dagger by holding one provider per constructor argument and
 * resolving them only when get() runs. create() and the public constructor just store the five
 * providers. get() asks each provider for a value in the order app info, clock, RPC service,
 * session token manager, delay, then hands them to newInstance, which calls the LogFlusher
 * constructor, so each get() yields a new LogFlusher.
 */
package com.stripe.stripeterminal.log;

import com.stripe.stripeterminal.SessionTokenManager;
import com.stripe.stripeterminal.model.internal.ApplicationInformation;
import com.stripe.stripeterminal.model.internal.Clock;
import com.stripe.stripeterminal.rpc.RpcService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LogFlusher_Factory implements Factory<LogFlusher> {
  private final Provider<ApplicationInformation> appInfoProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<RpcService> rpcServiceProvider;

  private final Provider<SessionTokenManager> sessionTokenManagerProvider;

  /**
   * This is a boxed Long provider whose value is unboxed to long when passed to newInstance, so a
   * null from it throws NullPointerException inside get().
   */
  private final Provider<Long> delayMsProvider;

  public LogFlusher_Factory(
      Provider<ApplicationInformation> appInfoProvider,
      Provider<Clock> clockProvider,
      Provider<RpcService> rpcServiceProvider,
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<Long> delayMsProvider) {
    this.appInfoProvider = appInfoProvider;
    this.clockProvider = clockProvider;
    this.rpcServiceProvider = rpcServiceProvider;
    this.sessionTokenManagerProvider = sessionTokenManagerProvider;
    this.delayMsProvider = delayMsProvider;
  }

  @Override
  public LogFlusher get() {
    return newInstance(
        appInfoProvider.get(),
        clockProvider.get(),
        rpcServiceProvider.get(),
        sessionTokenManagerProvider.get(),
        delayMsProvider.get());
  }

  public static LogFlusher_Factory create(
      Provider<ApplicationInformation> appInfoProvider,
      Provider<Clock> clockProvider,
      Provider<RpcService> rpcServiceProvider,
      Provider<SessionTokenManager> sessionTokenManagerProvider,
      Provider<Long> delayMsProvider) {
    return new LogFlusher_Factory(
        appInfoProvider,
        clockProvider,
        rpcServiceProvider,
        sessionTokenManagerProvider,
        delayMsProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers. The delay is a primitive
   * here, so it cannot be null.
   */
  public static LogFlusher newInstance(
      ApplicationInformation appInfo,
      Clock clock,
      RpcService rpcService,
      SessionTokenManager sessionTokenManager,
      long delayMs) {
    return new LogFlusher(
        appInfo, clock, rpcService, sessionTokenManager, delayMs);
  }
}
