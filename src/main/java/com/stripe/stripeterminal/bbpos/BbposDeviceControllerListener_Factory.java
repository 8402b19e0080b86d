/*
 * Supplies BbposDeviceControllerListener instances, which need no dependencies, so one shared
 * factory object serves all callers while each get makes a new listener.
 */
package com.stripe.stripeterminal.bbpos;

import dagger.internal.Factory;

public final class BbposDeviceControllerListener_Factory implements Factory<BbposDeviceControllerListener> {
    @Override
    public BbposDeviceControllerListener get() {
        return newInstance();
    }

    public static BbposDeviceControllerListener_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static BbposDeviceControllerListener newInstance() {
        return new BbposDeviceControllerListener();
    }

    /**
     * Holder class defers creating the single factory until create first reads INSTANCE, and the
     * JVM runs this initializer once.
     */
    private static final class InstanceHolder {
        private static final BbposDeviceControllerListener_Factory INSTANCE = new BbposDeviceControllerListener_Factory();
    }
}
