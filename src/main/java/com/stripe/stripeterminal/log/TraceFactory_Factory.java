/*
 * Supplies TraceFactory objects for Dagger: the stored Clock and TerminalSession providers are
 * resolved on every get() call, and the results go through newInstance to a new TraceFactory
 * constructor call.
 */
package com.stripe.stripeterminal.log;

import com.stripe.stripeterminal.TerminalSession;
import com.stripe.stripeterminal.model.internal.Clock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TraceFactory_Factory implements Factory<TraceFactory> {
  private final Provider<Clock> clockProvider;

  private final Provider<TerminalSession> terminalSessionProvider;

  public TraceFactory_Factory(
      Provider<Clock> clockProvider, Provider<TerminalSession> terminalSessionProvider) {
    this.clockProvider = clockProvider;
    this.terminalSessionProvider = terminalSessionProvider;
  }

  @Override
  public TraceFactory get() {
    // The Clock is fetched before the session, and each call builds a separate TraceFactory that
    // receives whatever TerminalSession the provider returns at that moment.
    return newInstance(clockProvider.get(), terminalSessionProvider.get());
  }

  public static TraceFactory_Factory create(
      Provider<Clock> clockProvider, Provider<TerminalSession> terminalSessionProvider) {
    return new TraceFactory_Factory(clockProvider, terminalSessionProvider);
  }

  public static TraceFactory newInstance(Clock clock, TerminalSession terminalSession) {
    return new TraceFactory(clock, terminalSession);
  }
}
