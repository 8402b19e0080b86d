/*
 * Exposes the library's operations as one object. Its operations forward to the injected
 * TerminalSession, setTerminalListener goes to the listener proxy, and the status getters ask the
 * session on each read. The companion builds a fresh component on initTerminal and publishes its
 * Terminal for getInstance. The plug-in calls init, then discoverReaders and connectReader, then
 * createPaymentIntent, collectPaymentMethod and processPayment, starting each from the previous
 * one's success callback.
 */
package com.stripe.stripeterminal

import android.content.Context
import com.stripe.stripeterminal.callable.Callback
import com.stripe.stripeterminal.callable.Cancelable
import com.stripe.stripeterminal.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.PaymentIntentCallback
import com.stripe.stripeterminal.callable.PaymentMethodCallback
import com.stripe.stripeterminal.callable.ReaderCallback
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateCallback
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.dagger.ApplicationInfoModule
import com.stripe.stripeterminal.dagger.BbposModule
import com.stripe.stripeterminal.dagger.DaggerTerminalComponent
import com.stripe.stripeterminal.dagger.TerminalModule
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.log.LogLevel
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.ReadReusableCardParameters
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.storage.TerminalDatabase
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The library's entry point. Each call is handed to the session, which runs the operations one at
 * a time and answers through the callbacks on its worker thread.
 */
@Singleton
class Terminal @Inject internal constructor(
    private val session: TerminalSession,
    private val listenerProxy: TerminalListenerProxy
) {
    /**
     * Later terminal callbacks go to this listener instead of the one given to initTerminal.
     */
    fun setTerminalListener(listener: TerminalListener) = listenerProxy.setListener(listener)

    /**
     * discoverReaders, collectPaymentMethod, readReusableCard, checkForUpdate and installUpdate
     * hand back the session's Cancelable; the other operations return whatever the session method
     * returns.
     */
    fun discoverReaders(
        config: DiscoveryConfiguration,
        listener: DiscoveryListener,
        callback: Callback
    ): Cancelable = session.discoverReaders(config, listener, callback)

    fun connectReader(reader: Reader, callback: ReaderCallback) =
        session.connectReader(reader, callback)

    fun disconnectReader(callback: Callback) = session.disconnectReader(callback)

    fun createPaymentIntent(params: PaymentIntentParameters, callback: PaymentIntentCallback) =
        session.createPaymentIntent(params, callback)

    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) =
        session.retrievePaymentIntent(clientSecret, callback)

    fun collectPaymentMethod(
        intent: PaymentIntent,
        listener: ReaderDisplayListener,
        callback: PaymentIntentCallback
    ): Cancelable = session.collectPaymentMethod(intent, listener, callback)

    fun processPayment(intent: PaymentIntent, callback: PaymentIntentCallback) =
        session.processPayment(intent, callback)

    fun cancelPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback) =
        session.cancelPaymentIntent(intent, callback)

    fun readReusableCard(
        params: ReadReusableCardParameters,
        listener: ReaderDisplayListener,
        callback: PaymentMethodCallback
    ): Cancelable = session.readReusableCard(params, listener, callback)

    fun checkForUpdate(callback: ReaderSoftwareUpdateCallback): Cancelable =
        session.checkForUpdate(callback)

    fun installUpdate(
        update: ReaderSoftwareUpdate,
        listener: ReaderSoftwareUpdateListener,
        callback: Callback
    ): Cancelable = session.installUpdate(update, listener, callback)

    fun clearCachedCredentials() = session.clearCachedCredentials()

    /**
     * No value is cached here; each read asks the session.
     */
    val connectedReader: Reader? get() = session.getConnectedReader()

    val connectionStatus: ConnectionStatus get() = session.getConnectionStatus()

    val paymentStatus: PaymentStatus get() = session.getPaymentStatus()

    companion object {
        // Volatile, so that getInstance, which is not synchronized, sees the Terminal set by the
        // synchronized initTerminal.
        @Volatile
        private var instance: Terminal? = null

        /**
         * Builds the library for this app: its component, logging at logLevel into the local
         * store, and the flusher that reports what was logged. A later call starts afresh.
         */
        @JvmStatic
        @Synchronized
        fun initTerminal(
            context: Context,
            logLevel: LogLevel,
            tokenProvider: ConnectionTokenProvider,
            listener: TerminalListener
        ): Terminal {
            // The listener and token provider go into TerminalModule, and the context goes into
            // the two modules that need it; the builder supplies the remaining modules itself.
            val component = DaggerTerminalComponent.builder()
                .terminalModule(TerminalModule(listener, tokenProvider))
                .applicationInfoModule(ApplicationInfoModule(context))
                .bbposModule(BbposModule(context))
                .build()
            val database = TerminalDatabase.open(context)
            // Asking for the TraceFactory builds the TerminalSession it depends on, and with it
            // the adapters and the API client. getTerminal below then reuses that same session,
            // since each of these is a singleton of this component.
            Log.init(logLevel, component.getTraceFactory(), component.getClock(), database)
            // The flusher shares the component's SessionTokenManager with the session and is given
            // the same database that the log writes to.
            component.getLogFlusher().start(database)
            // The instance is published last, so getInstance keeps throwing, or returns the
            // previous Terminal on a repeat call, until logging and the flusher are running.
            return component.getTerminal().also { instance = it }
        }

        // Throws IllegalStateException until initTerminal has returned at least once.
        @JvmStatic
        fun getInstance(): Terminal =
            instance ?: throw IllegalStateException("initTerminal must be called before getInstance")
    }
}
