/*
 * Builds the card reader device controllers for dependency injection, each as a singleton created
 * from the application context. The raw BBDeviceController is made first, and both the
 * over-the-air update controller and the BbposDeviceController wrapper take it as input. The
 * wrapper is also stored on the controller listener, so the listener and the rest of the graph
 * share the same instance.
 */
package com.stripe.stripeterminal.dagger

import android.content.Context

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.ota.BBDeviceControllerNotSupportOTAException
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.stripeterminal.bbpos.BbposDeviceController
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerImpl
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener
import com.stripe.stripeterminal.bbpos.BbposDeviceOtaControllerListener
import com.stripe.stripeterminal.log.Log

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class BbposModule(context: Context) {
    companion object {
        private val LOGGER = Log.getLogger(BbposModule::class.java)

        private const val TMS_URL = "https://tms.bbpos.com:63357/HSMKeyWebService.svc/"
    }

    /**
     * Keeping the application context means the singletons built here don't retain whatever
     * shorter-lived context was passed in.
     */
    private val appContext: Context = context.applicationContext

    @Singleton
    @Provides
    fun provideBBDeviceController(
        listener: BbposDeviceControllerListener
    ): BBDeviceController {
        return BBDeviceController.getInstance(appContext, listener)
    }

    @Singleton
    @Provides
    fun provideBBDeviceOTAController(
        controller: BBDeviceController,
        listener: BbposDeviceOtaControllerListener
    ): BBDeviceOTAController {
        val otaController = BBDeviceOTAController.getInstance(appContext, listener)
        otaController.setOTAServerURL(TMS_URL)
        // If this controller can't support over-the-air updates, the error is only logged and the
        // OTA controller is still returned without it attached.
        try {
            otaController.setBBDeviceController(controller)
        } catch (e: BBDeviceControllerNotSupportOTAException) {
            LOGGER.e(e)
        }

        return otaController
    }

    // Wraps the controller and stores it on the listener as a side effect.
    @Singleton
    @Provides
    fun provideBbposDeviceController(
        controller: BBDeviceController,
        listener: BbposDeviceControllerListener
    ): BbposDeviceController {
        listener.controller = BbposDeviceControllerImpl(controller)
        return listener.controller
    }
}
