/*
 * Builds EventFactory objects for Dagger: the factory keeps only a Clock provider, and each get()
 * call pulls a Clock from it and passes it to newInstance, which constructs a fresh EventFactory.
 */
package com.stripe.stripeterminal.log;

import com.stripe.stripeterminal.model.internal.Clock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventFactory_Factory implements Factory<EventFactory> {
  private final Provider<Clock> clockProvider;

  public EventFactory_Factory(Provider<Clock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public EventFactory get() {
    // The Clock is resolved here on every call, not when the factory is constructed.
    return newInstance(clockProvider.get());
  }

  public static EventFactory_Factory create(Provider<Clock> clockProvider) {
    return new EventFactory_Factory(clockProvider);
  }

  public static EventFactory newInstance(Clock clock) {
    return new EventFactory(clock);
  }
}
