/*
 * Implements the adapter contract by forwarding discovery, connection, disconnection and payment
 * collection through reflection to a COTS adapter object held as Any. Its class is looked up by
 * name on every call. Discovery runs as a DiscoverReadersOperation that reports one reader
 * wrapping the discovery result, then blocks until cancelDiscoverReaders completes it. The
 * TerminalStatusManager is told of connect and disconnect after the reflective calls return.
 * Payment collection turns the reflected contactless result into encrypted EMV payment data.
 * Reusable-card reads, collection cancellation and updates all throw UNSUPPORTED_OPERATION.
 */
package com.stripe.stripeterminal.adapter

import com.google.common.collect.Lists
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import java.lang.reflect.Method

/**
 * adapter is the receiver of every reflective invoke, so it must be an instance of the class
 * resolved in getCotsAdapterMethod.
 */
internal class CotsProxyAdapter(
    private val statusManager: TerminalStatusManager,
    private val adapter: Any
) : Adapter() {
    /**
     * Resolves a public method by name and exact parameter types. Class.forName and getMethod
     * throw their reflective exceptions if the class or signature is absent.
     */
    private fun getCotsAdapterMethod(methodName: String, vararg parameterType: Class<*>): Method {
        return Class.forName("com.stripe.cots.CotsAdapter")
            .getMethod(methodName, *parameterType)
    }

    @Throws(TerminalException::class)
    override fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener) {
        // Assigned before execute, so a cancel call from another thread finds this operation;
        // execute does not return until that cancel arrives.
        operationInProgress = DiscoverReadersOperation(listener)
        operationInProgress.execute()
    }

    override fun cancelDiscoverReaders(cancelSilently: Boolean) {
        // With nothing running, the cancel is only recorded in operationToCancel. If some other
        // operation type is running, checkOperationInProgress logs it and the cancel is ignored.
        if (operationInProgress::class.java == NullOperation::class.java) {
            operationToCancel = DiscoverReadersOperation::class.java
        } else if (checkOperationInProgress(DiscoverReadersOperation::class.java)) {
            (operationInProgress as DiscoverReadersOperation).cancel(cancelSilently)
        }
    }

    @Throws(TerminalException::class)
    override fun connectReader(reader: Reader): Reader {
        if (reader.cotsDevice == null) {
            throw TerminalException(
                TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                "Invalid reader"
            )
        }

        val cotsReaderClass = Class.forName("com.stripe.cots.CotsReader")
        // connectReader is looked up with the reflected reader class as its parameter type, so
        // cotsDevice must be an instance of that class.
        getCotsAdapterMethod("connectReader", cotsReaderClass).invoke(adapter, reader.cotsDevice)
        // Marked connected only after the reflective call returns; an exception from invoke skips
        // this step.
        statusManager.connected(reader)
        return reader
    }

    override fun disconnectReader() {
        getCotsAdapterMethod("disconnectReader").invoke(adapter)
        statusManager.expectedDisconnect()
    }

    @Throws(TerminalException::class)
    override fun collectPaymentMethod(
        paymentIntent: PaymentIntent,
        listener: ReaderDisplayListener
    ): PaymentMethodData {
        val contactlessResultClass = Class.forName("com.stripe.cots.ContactlessResult")
        // The amount goes to a primitive int parameter. The call returns the contactless result
        // object that the getters below read.
        val result = getCotsAdapterMethod("collectPaymentMethod", Integer.TYPE).invoke(
            adapter,
            paymentIntent.amount
        )
        val outcome = contactlessResultClass.getMethod("getOutcome").invoke(result)
        val emvBlob = contactlessResultClass.getMethod("getEmvBlob").invoke(result) as String?
        val encryptedTrack2 = contactlessResultClass.getMethod("getEncryptedTrack2").invoke(result) as String?
        val cryptogram = contactlessResultClass.getMethod("getCryptogram").invoke(result) as String?

        val contactlessOutcomeClass = Class.forName("com.stripe.cots.ContactlessOutcome")
        // Matches the outcome against each enum constant and switches on its name. CANCELED
        // becomes a CANCELED error, ERROR becomes UNEXPECTED_SDK_ERROR, and any other outcome
        // falls through to the field check. requireNotNull fails if the looked-up class has no
        // enum constants.
        for (constant in requireNotNull(contactlessOutcomeClass.enumConstants)) {
            if (outcome == constant) {
                when (constant.toString()) {
                    "CANCELED" -> throw TerminalException(
                        TerminalException.TerminalErrorCode.CANCELED,
                        "Contactless transaction was canceled"
                    )
                    "ERROR" -> throw TerminalException(
                        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                        "Contactless transaction failed"
                    )
                }
            }
        }

        // All three fields must be present. For example, an outcome other than CANCELED or ERROR
        // that comes with a null cryptogram is still rejected here.
        if (emvBlob == null || encryptedTrack2 == null || cryptogram == null) {
            throw TerminalException(
                TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                "Invalid contactless result"
            )
        }

        return PaymentMethodData.newEncryptedEmvData(
            emvBlob,
            encryptedTrack2,
            cryptogram
        )
    }

    @Throws(TerminalException::class)
    override fun readReusableCard(listener: ReaderDisplayListener): PaymentMethodData {
        throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "The COTS adapter doesn't support readReusableCard"
        )
    }

    override fun cancelCollectPaymentMethod() {
        throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "Cancellation of a COTS transaction can only happen from the activity"
        )
    }

    @Throws(TerminalException::class)
    override fun checkForUpdate(): ReaderSoftwareUpdate {
        throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "The COTS adapter doesn't support updates"
        )
    }

    @Throws(TerminalException::class)
    override fun installUpdate(update: ReaderSoftwareUpdate, listener: ReaderSoftwareUpdateListener) {
        throw TerminalException(
            TerminalException.TerminalErrorCode.UNSUPPORTED_OPERATION,
            "The COTS adapter doesn't support updates"
        )
    }

    /**
     * Produces no result of its own; its Unit future is completed only by cancel.
     */
    private inner class DiscoverReadersOperation(private val listener: DiscoveryListener) :
        ReaderOperation<Unit>() {

        @Throws(TerminalException::class)
        override fun execute() {
            val cotsResult = getCotsAdapterMethod("discoverReaders").invoke(adapter)
            val reader = Reader(
                null,
                cotsResult,
                DeviceType.COTS_DEVICE,
                null,
                false
            )

            listener.onUpdateDiscoveredReaders(Lists.newArrayList(reader))
            // Blocks the discovering thread on the future, so discoverReaders returns only after
            // cancel runs. A silent cancel returns normally; otherwise the CANCELED exception is
            // rethrown to the caller.
            this.get()
        }

        /**
         * A silent cancel completes the future with null. Otherwise the COTS disconnect method is
         * invoked first, and the waiting get() then throws CANCELED.
         */
        fun cancel(cancelSilently: Boolean) {
            if (cancelSilently) {
                this.set(null)
            } else {
                getCotsAdapterMethod("disconnectReader").invoke(adapter)
                this.setException(
                    TerminalException(
                        TerminalException.TerminalErrorCode.CANCELED,
                        "DiscoverReaders was canceled by the user"
                    )
                )

            }
        }
    }

    companion object {
        private val LOGGER = Log.getLogger(CotsProxyAdapter::class.java)
    }
}
