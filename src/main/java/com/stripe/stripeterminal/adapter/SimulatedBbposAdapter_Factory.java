/*
 * Builds SimulatedBbposAdapter instances for Dagger from a clock and a terminal status manager.
 * Each get call pulls values from both providers and hands them to newInstance, so whether the
 * adapter's dependencies are shared depends on how those providers are scoped, not on this class.
 */
package com.stripe.stripeterminal.adapter;

import com.stripe.stripeterminal.TerminalStatusManager;
import com.stripe.stripeterminal.model.internal.Clock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SimulatedBbposAdapter_Factory implements Factory<SimulatedBbposAdapter> {
    private final Provider<Clock> clockProvider;

    private final Provider<TerminalStatusManager> statusManagerProvider;

    public SimulatedBbposAdapter_Factory(Provider<Clock> clockProvider,
                                         Provider<TerminalStatusManager> statusManagerProvider) {
        this.clockProvider = clockProvider;
        this.statusManagerProvider = statusManagerProvider;
    }

    @Override
    public SimulatedBbposAdapter get() {
        // Providers are read in constructor-argument order, clock first, on every call, and no
        // adapter is cached here.
        return newInstance(clockProvider.get(), statusManagerProvider.get());
    }

    public static SimulatedBbposAdapter_Factory create(Provider<Clock> clockProvider,
                                                       Provider<TerminalStatusManager> statusManagerProvider) {
        return new SimulatedBbposAdapter_Factory(clockProvider, statusManagerProvider);
    }

    public static SimulatedBbposAdapter newInstance(Clock clock,
                                                    TerminalStatusManager statusManager) {
        return new SimulatedBbposAdapter(clock, statusManager);
    }
}
