/*
 * Wraps a BBDeviceController and a BbposDeviceControllerListener into a BbposDeviceController
 * through BbposModule.provideBbposDeviceController. Each get resolves the controller provider,
 * then the listener provider, and passes both to the module; a null result is rejected. It takes
 * the same listener type as the BBDeviceController factory in this package, so whether both
 * receive one listener instance depends on provider scoping.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.stripeterminal.bbpos.BbposDeviceController;
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BbposModule_ProvideBbposDeviceControllerFactory implements Factory<BbposDeviceController> {
    private final BbposModule module;

    private final Provider<BBDeviceController> controllerProvider;

    /**
     * Listener given to the module alongside the controller; a provider that returns a new
     * listener per call yields a distinct listener for each get.
     */
    private final Provider<BbposDeviceControllerListener> listenerProvider;

    public BbposModule_ProvideBbposDeviceControllerFactory(BbposModule module,
                                                           Provider<BBDeviceController> controllerProvider,
                                                           Provider<BbposDeviceControllerListener> listenerProvider) {
        this.module = module;
        this.controllerProvider = controllerProvider;
        this.listenerProvider = listenerProvider;
    }

    @Override
    public BbposDeviceController get() {
        return provideBbposDeviceController(module, controllerProvider.get(), listenerProvider.get());
    }

    public static BbposModule_ProvideBbposDeviceControllerFactory create(BbposModule module,
                                                                         Provider<BBDeviceController> controllerProvider,
                                                                         Provider<BbposDeviceControllerListener> listenerProvider) {
        return new BbposModule_ProvideBbposDeviceControllerFactory(module, controllerProvider, listenerProvider);
    }

    public static BbposDeviceController provideBbposDeviceController(BbposModule instance,
                                                                     BBDeviceController controller,
                                                                     BbposDeviceControllerListener listener) {
        // NullPointerException with this message is thrown when the module returns null.
        return Preconditions.checkNotNull(instance.provideBbposDeviceController(controller, listener),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
