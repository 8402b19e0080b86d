/*
 * Supplies new BbposDeviceOtaControllerListener objects through a no-argument constructor, so each
 * get call makes a fresh listener.
 */
package com.stripe.stripeterminal.bbpos;

import dagger.internal.Factory;

public final class BbposDeviceOtaControllerListener_Factory implements Factory<BbposDeviceOtaControllerListener> {
    @Override
    public BbposDeviceOtaControllerListener get() {
        return newInstance();
    }

    /**
     * Returns the one factory held in InstanceHolder rather than allocating, since the factory
     * carries no state.
     */
    public static BbposDeviceOtaControllerListener_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static BbposDeviceOtaControllerListener newInstance() {
        return new BbposDeviceOtaControllerListener();
    }

    private static final class InstanceHolder {
        private static final BbposDeviceOtaControllerListener_Factory INSTANCE = new BbposDeviceOtaControllerListener_Factory();
    }
}
