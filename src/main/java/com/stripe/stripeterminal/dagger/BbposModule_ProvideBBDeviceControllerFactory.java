/*
 * Produces the BBDeviceController by handing a BbposDeviceControllerListener to
 * BbposModule.provideBBDeviceController. get resolves the listener provider on each call before
 * invoking the module, so the listener exists before the controller is requested. Other factories
 * in this package take a Provider of BBDeviceController as input, which matches this factory's
 * type.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BbposModule_ProvideBBDeviceControllerFactory implements Factory<BBDeviceController> {
    private final BbposModule module;

    private final Provider<BbposDeviceControllerListener> listenerProvider;

    public BbposModule_ProvideBBDeviceControllerFactory(BbposModule module,
                                                        Provider<BbposDeviceControllerListener> listenerProvider) {
        this.module = module;
        this.listenerProvider = listenerProvider;
    }

    @Override
    public BBDeviceController get() {
        return provideBBDeviceController(module, listenerProvider.get());
    }

    public static BbposModule_ProvideBBDeviceControllerFactory create(BbposModule module,
                                                                      Provider<BbposDeviceControllerListener> listenerProvider) {
        return new BbposModule_ProvideBBDeviceControllerFactory(module, listenerProvider);
    }

    public static BBDeviceController provideBBDeviceController(BbposModule instance,
                                                               BbposDeviceControllerListener listener) {
        // A null controller from the module causes NullPointerException with this message rather
        // than a null injection.
        return Preconditions.checkNotNull(instance.provideBBDeviceController(listener),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
