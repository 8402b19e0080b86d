/*
 * Defines the contract each reader adapter implements: discovery, connection, payment collection,
 * reusable-card reads and software updates, with failures reported as TerminalException.
 * Long-running work is modelled as a ReaderOperation. Its SettableFuture lets one thread block in
 * get() while another completes it through set() or setException(). Subclasses keep the current
 * operation in operationInProgress, which starts as a NullOperation placeholder. They use the two
 * check helpers to confirm which operation is running before acting on it.
 */
package com.stripe.stripeterminal.adapter

import com.google.common.util.concurrent.SettableFuture
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import java.util.concurrent.ExecutionException

internal abstract class Adapter internal constructor(
    private val logger: Log? = null
) {
    /**
     * Holds the class of an operation whose cancel arrived while nothing was running. For example,
     * CotsProxyAdapter records DiscoverReadersOperation here when cancelDiscoverReaders finds a
     * NullOperation.
     */
    protected var operationToCancel: Class<*>? = null

    /**
     * Never null: NullOperation stands in when nothing is running, so the class comparisons below
     * always have a receiver.
     */
    protected var operationInProgress: ReaderOperation<*> = NullOperation()

    @Throws(TerminalException::class)
    internal abstract fun discoverReaders(
        config: DiscoveryConfiguration,
        listener: DiscoveryListener
    )

    internal abstract fun cancelDiscoverReaders(cancelSilently: Boolean)

    @Throws(TerminalException::class)
    internal abstract fun connectReader(reader: Reader): Reader

    @Throws(TerminalException::class)
    internal abstract fun disconnectReader()

    @Throws(TerminalException::class)
    internal abstract fun collectPaymentMethod(
        paymentIntent: PaymentIntent,
        listener: ReaderDisplayListener
    ): PaymentMethodData

    @Throws(TerminalException::class)
    internal abstract fun readReusableCard(listener: ReaderDisplayListener): PaymentMethodData

    internal abstract fun cancelCollectPaymentMethod()

    @Throws(TerminalException::class)
    internal abstract fun checkForUpdate(): ReaderSoftwareUpdate?

    @Throws(TerminalException::class)
    internal abstract fun installUpdate(
        update: ReaderSoftwareUpdate,
        listener: ReaderSoftwareUpdateListener
    )

    protected abstract inner class ReaderOperation<T> {
        internal val future: SettableFuture<T> = SettableFuture.create()

        @Throws(TerminalException::class)
        internal abstract fun execute(): T

        // Blocks until the future is completed. A TerminalException passed to setException is
        // rethrown as is. An interrupt, or any other failure cause, becomes UNEXPECTED_SDK_ERROR.
        @Throws(TerminalException::class)
        internal fun get(): T {
            try {
                return future.get()
            } catch (e: InterruptedException) {
                throw TerminalException(TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Operation was interrupted")
            } catch (e: ExecutionException) {
                if (e.cause is TerminalException) {
                    throw e.cause as TerminalException
                }
                throw TerminalException(TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Exception thrown during execution")
            }
        }

        // Completes the future normally; once the future holds a value or exception, later set or
        // setException calls leave it unchanged.
        internal fun set(result: T?) {
            future.set(result)
        }

        internal open fun setException(e: TerminalException) {
            future.setException(e)
        }
    }

    /**
     * Overrides setException to only log, so a mismatch reported against the placeholder never
     * fails a future.
     */
    protected inner class NullOperation : ReaderOperation<Void?>() {
        override fun execute(): Void? {
            return null
        }

        override fun setException(e: TerminalException) {
            logger?.w(e)
        }
    }

    /**
     * Compares exact runtime classes, so a subclass of clazz does not match. On a mismatch it only
     * logs: asking for DiscoverReadersOperation while a NullOperation is current logs a warning
     * and returns false.
     */
    protected fun checkOperationInProgress(clazz: Class<*>): Boolean {
        if (operationInProgress.javaClass != clazz) {
            logger?.w(TerminalException(
                    TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Unexpected operation in progress. Expected: " + clazz + ", found: " + operationInProgress.javaClass
            ))
        }
        return operationInProgress.javaClass == clazz
    }

    /**
     * A mismatch is pushed into the current operation through setException, so a caller blocked in
     * its get() receives UNEXPECTED_SDK_ERROR. Against NullOperation this reduces to a logged
     * warning.
     */
    protected fun expectOperationInProgress(clazz: Class<*>): Boolean {
        if (operationInProgress.javaClass != clazz) {
            val e = TerminalException(
                    TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Unexpected operation in progress. Expected: " + clazz + ", found: " + operationInProgress.javaClass
            )
            operationInProgress.setException(e)
        }
        return operationInProgress.javaClass == clazz
    }
}
