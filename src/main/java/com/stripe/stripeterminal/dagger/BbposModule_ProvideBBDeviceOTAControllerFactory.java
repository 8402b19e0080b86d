/*
 * Builds the BBDeviceOTAController from a BBDeviceController and a
 * BbposDeviceOtaControllerListener via BbposModule.provideBBDeviceOTAController. Both dependencies
 * arrive as providers and are resolved in the order controller then listener each time get runs,
 * and nothing is stored between calls. The result is null-checked, so consumers never receive a
 * null OTA controller from this factory.
 */
package com.stripe.stripeterminal.dagger;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.stripe.stripeterminal.bbpos.BbposDeviceOtaControllerListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BbposModule_ProvideBBDeviceOTAControllerFactory implements Factory<BBDeviceOTAController> {
    private final BbposModule module;

    /**
     * Source of the base device controller the OTA controller is built on; if this provider makes
     * a new controller per call, each OTA controller gets its own.
     */
    private final Provider<BBDeviceController> controllerProvider;

    private final Provider<BbposDeviceOtaControllerListener> listenerProvider;

    public BbposModule_ProvideBBDeviceOTAControllerFactory(BbposModule module,
                                                           Provider<BBDeviceController> controllerProvider,
                                                           Provider<BbposDeviceOtaControllerListener> listenerProvider) {
        this.module = module;
        this.controllerProvider = controllerProvider;
        this.listenerProvider = listenerProvider;
    }

    @Override
    public BBDeviceOTAController get() {
        return provideBBDeviceOTAController(module, controllerProvider.get(), listenerProvider.get());
    }

    public static BbposModule_ProvideBBDeviceOTAControllerFactory create(BbposModule module,
                                                                         Provider<BBDeviceController> controllerProvider,
                                                                         Provider<BbposDeviceOtaControllerListener> listenerProvider) {
        return new BbposModule_ProvideBBDeviceOTAControllerFactory(module, controllerProvider, listenerProvider);
    }

    public static BBDeviceOTAController provideBBDeviceOTAController(BbposModule instance,
                                                                     BBDeviceController controller,
                                                                     BbposDeviceOtaControllerListener otaListener) {
        // Module receives the controller first and the OTA listener second, and a null result
        // throws NullPointerException with the message below.
        return Preconditions.checkNotNull(instance.provideBBDeviceOTAController(controller, otaListener),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
