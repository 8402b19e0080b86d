/*
 * Dagger module that turns the app's listener and token provider into bindings and assembles the
 * reader adapter stack. The listener is wrapped once in a TerminalListenerProxy, which the status
 * manager reports through. The Bluetooth adapter is built from the device controllers and status
 * manager, then attached to both device listeners. MasterAdapter then combines it with the
 * simulated adapter and an optional COTS proxy.
 */
package com.stripe.stripeterminal.dagger

import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.stripeterminal.TerminalListenerProxy
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.adapter.Adapter
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.adapter.CotsProxyAdapter
import com.stripe.stripeterminal.adapter.MasterAdapter
import com.stripe.stripeterminal.adapter.SimulatedBbposAdapter
import com.stripe.stripeterminal.bbpos.BbposDeviceController
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener
import com.stripe.stripeterminal.bbpos.BbposDeviceOtaControllerListener
import com.stripe.stripeterminal.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.EventFactory
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * What the app hands to initTerminal, and the bindings nothing else provides.
 */
@Module
internal class TerminalModule(
    private val listener: TerminalListener,
    private val tokenProvider: ConnectionTokenProvider
) {
    /**
     * Singleton, so all injection points share one proxy wrapping the same listener.
     */
    @Singleton
    @Provides
    fun provideListenerProxy(): TerminalListenerProxy = TerminalListenerProxy(listener)

    /**
     * Unscoped, yet it always returns the instance given to the constructor, so every caller gets
     * the same provider.
     */
    @Provides
    fun provideConnectionTokenProvider(): ConnectionTokenProvider = tokenProvider

    @Singleton
    @Provides
    fun provideStatusManager(
        listenerProxy: TerminalListenerProxy,
        eventFactory: EventFactory
    ): TerminalStatusManager = TerminalStatusManager(listenerProxy, eventFactory)

    @Singleton
    @Provides
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient()

    /**
     * Both device listeners report to the adapter built here.
     */
    @Singleton
    @Provides
    fun provideBbposBluetoothAdapter(
        controller: BbposDeviceController,
        otaController: BBDeviceOTAController,
        statusManager: TerminalStatusManager,
        controllerListener: BbposDeviceControllerListener,
        otaListener: BbposDeviceOtaControllerListener
    ): BbposBluetoothAdapter = BbposBluetoothAdapter(controller, otaController, statusManager).also {
        // Assigned after construction because both listeners are injected before the adapter
        // exists. This routes callbacks from both controllers to this one adapter.
        controllerListener.adapter = it
        otaListener.adapter = it
    }

    /**
     * cotsAdapter is an untyped nullable binding. When it is null, MasterAdapter gets null in that
     * slot; otherwise it is wrapped in a CotsProxyAdapter that shares the status manager.
     */
    @Singleton
    @Provides
    fun provideAdapter(
        bbposAdapter: BbposBluetoothAdapter,
        cotsAdapter: Any?,
        simulatedAdapter: SimulatedBbposAdapter,
        statusManager: TerminalStatusManager
    ): Adapter = MasterAdapter(
        bbposAdapter,
        cotsAdapter?.let { CotsProxyAdapter(statusManager, it) },
        simulatedAdapter
    )

    /**
     * How often, in milliseconds, the flusher reports stored traces and events.
     */
    @Provides
    fun provideFlushDelayMs(): Long = FLUSH_DELAY_MS

    companion object {
        /**
         * 10_000L ms is ten seconds between reports.
         */
        private const val FLUSH_DELAY_MS = 10_000L
    }
}
