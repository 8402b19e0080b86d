/*
 * Runs terminal SDK work one job at a time on a single background thread, and tracks at most one
 * operation as in progress. Each public method builds an Operation subclass and passes it to
 * enqueueOperation. On the executor thread, enqueueOperation deals with whatever still holds the
 * slot, then runs the new operation. Each run calls the adapter, the API client and the status
 * manager, then reports through onSuccess or onFailure. Those log the request/response pair, put a
 * NullOperation back in the slot and answer the caller's callback. Cancelable kinds also take a
 * cancel request, and its answer depends on whether the operation has started, is running or has
 * completed.
 */
package com.stripe.stripeterminal

import com.google.common.annotations.VisibleForTesting
import com.stripe.stripeterminal.adapter.Adapter
import com.stripe.stripeterminal.api.ApiClient
import com.stripe.stripeterminal.api.ApiRequestFactory
import com.stripe.stripeterminal.callable.Callback
import com.stripe.stripeterminal.callable.Cancelable
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ErrorCallback
import com.stripe.stripeterminal.callable.PaymentIntentCallback
import com.stripe.stripeterminal.callable.PaymentMethodCallback
import com.stripe.stripeterminal.callable.ReaderCallback
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateCallback
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.log.SdkRequest
import com.stripe.stripeterminal.log.SdkResponse
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.ConnectionStatus.NOT_CONNECTED
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.ReadReusableCardParameters
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.ALREADY_CONNECTED_TO_READER
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CANCEL_FAILED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.PROCESS_INVALID_PAYMENT_INTENT
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.SESSION_EXPIRED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal open class TerminalSession @Inject internal constructor(
    private val adapter: Adapter,
    private val apiClient: ApiClient,
    private val apiRequestFactory: ApiRequestFactory,
    private val locationValidator: LocationServicesValidator,
    private val statusManager: TerminalStatusManager,
    private val connectionTokenManager: ConnectionTokenManager,
    private val sessionTokenManager: SessionTokenManager
) {

    /**
     * Set from the reader activation response during a successful connect, and cleared by
     * clearCachedCredentials.
     */
    open var accountId: String? = null
    /**
     * With one thread, queued operations run strictly in submission order, and each run holds the
     * thread until its adapter and API calls return.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @VisibleForTesting
    fun reset() {
        // Swaps in an idle marker without failing or answering whatever operation held the slot.
        operationInProgress = NullOperation()
    }

    /**
     * Best-effort disconnect after a failed connect or an expired session. A TerminalException
     * here is only logged as a warning, so the original failure still reaches the caller.
     */
    private fun emergencyDisconnectReader() {
        try {
            adapter.disconnectReader()
        } catch (e: TerminalException) {
            LOGGER.w(e)
        }
    }

    /**
     * Holds a NullOperation when idle. Operations put NullOperation back when they report success,
     * failure or a successful cancel.
     */
    private var operationInProgress: Operation = NullOperation()
    /**
     * Returns at once; all work happens later on the executor thread. An InternalOperation in the
     * slot (NullOperation when idle) gets cancel(), which has an empty body. Any other occupant is
     * an operation whose run returned without reporting, such as one skipped after an early
     * cancel, and it is failed with UNEXPECTED_SDK_ERROR.
     */
    private fun enqueueOperation(nextOperation: Operation) {
        executor.submit(Runnable {
            val inProgress = operationInProgress
            if (inProgress is InternalOperation) {
                inProgress.cancel()
            } else {
                operationInProgress.onFailure(
                    TerminalException(
                        UNEXPECTED_SDK_ERROR,
                        "Operation in progress wasn't completed before starting new operation"
                    )
                )
            }

            // The slot is filled before run so the operation's own onSuccess or onFailure can
            // clear it while running.
            operationInProgress = nextOperation
            operationInProgress.run()
        })
    }

    /**
     * Not cancelable: the result is whatever enqueueOperation returns, not a Cancelable.
     */
    fun cancelPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback) =
        enqueueOperation(CancelPaymentIntentOperation(intent, callback))

    /**
     * The same operation instance is queued and wrapped, so the returned Cancelable refers to the
     * job that runs later.
     */
    fun checkForUpdate(callback: ReaderSoftwareUpdateCallback): Cancelable =
        CheckForUpdateOperation(callback)
            .also { enqueueOperation(it) }
            .let { Cancelable(it) }

    /**
     * Runs on the caller's thread, not through the queue, so it can take effect while an operation
     * is still running.
     */
    fun clearCachedCredentials() {
        accountId = null
        sessionTokenManager.clear()
    }

    fun collectPaymentMethod(
        intent: PaymentIntent,
        listener: ReaderDisplayListener,
        callback: PaymentIntentCallback
    ): Cancelable =
        CollectPaymentMethodOperation(intent, listener, callback)
            .also { enqueueOperation(it) }
            .let { Cancelable(it) }

    /**
     * The discovery cancel runs synchronously on the caller's thread, before the connect operation
     * is even queued.
     */
    fun connectReader(reader: Reader, callback: ReaderCallback) {
        // Ensure reader discovery is no longer in progress
        adapter.cancelDiscoverReaders(true)
        enqueueOperation(ConnectReaderOperation(reader, callback))
    }

    fun createPaymentIntent(
        params: PaymentIntentParameters,
        callback: PaymentIntentCallback
    ) = enqueueOperation(CreatePaymentIntentOperation(params, callback))

    fun disconnectReader(callback: Callback) =
        enqueueOperation(DisconnectReaderOperation(callback))

    fun discoverReaders(
        config: DiscoveryConfiguration,
        listener: DiscoveryListener,
        callback: Callback
    ): Cancelable = DiscoverReadersOperation(config, listener, callback)
        .also { enqueueOperation(it) }
        .let { Cancelable(it) }

    /**
     * These status reads skip the queue and reflect the status manager at call time, even while
     * operations are pending.
     */
    fun getConnectedReader(): Reader? = statusManager.connectedReader

    fun getConnectionStatus(): ConnectionStatus = statusManager.connectionStatus

    fun getPaymentStatus(): PaymentStatus = statusManager.paymentStatus

    fun installUpdate(
        update: ReaderSoftwareUpdate,
        listener: ReaderSoftwareUpdateListener,
        callback: Callback
    ): Cancelable = InstallUpdateOperation(update, listener, callback)
        .also { enqueueOperation(it) }
        .let { Cancelable(it) }

    fun processPayment(
        intent: PaymentIntent,
        callback: PaymentIntentCallback
    ) = enqueueOperation(ProcessPaymentOperation(intent, callback))

    fun readReusableCard(
        params: ReadReusableCardParameters,
        listener: ReaderDisplayListener,
        callback: PaymentMethodCallback
    ): Cancelable =
        ReadReusableCardOperation(params, listener, callback)
            .also { enqueueOperation(it) }
            .let { Cancelable(it) }

    fun retrievePaymentIntent(
        clientSecret: String,
        callback: PaymentIntentCallback
    ) = enqueueOperation(RetrievePaymentIntentOperation(clientSecret, callback))

    /**
     * started is set by run. completed is set only by onSuccess, so a failed operation still reads
     * as not completed.
     */
    internal abstract inner class Operation {
        var started = false
        var completed = false

        // Logs the error and frees the slot; completed is left false.
        internal open fun onFailure(e: TerminalException) {
            LOGGER.e(e)
            operationInProgress = NullOperation()
        }

        internal open fun onSuccess() {
            completed = true
            operationInProgress = NullOperation()
        }

        internal open fun run() {
            started = true
        }
    }

    /**
     * Marks operations that belong to no caller; enqueueOperation calls cancel on these instead of
     * failing them.
     */
    internal open inner class InternalOperation : Operation() {
        fun cancel() {
        }
    }

    /**
     * Wraps the caller's ErrorCallback. Subclasses cast it back to their specific callback type
     * inside their typed onSuccess. Their run first calls run(request) to set started and open the
     * log operation, then reports to close it.
     */
    internal abstract inner class ExternalOperation(
        val callback: ErrorCallback
    ) : Operation() {

        fun isCompleted(): Boolean = completed

        /**
         * Steps in order: free the slot, and for SESSION_EXPIRED clear session tokens and drop the
         * reader. Then log the end, and call the caller last, so the caller sees the error only
         * after that cleanup.
         */
        internal override fun onFailure(e: TerminalException) {
            super.onFailure(e)
            if (e.errorCode == SESSION_EXPIRED) {
                sessionTokenManager.clear()
                emergencyDisconnectReader()
            }
            LOGGER.endOperation(SdkResponse.failure(e))
            callback.onFailure(e)
        }

        /**
         * Sets completed, frees the slot and closes the log operation. It never calls the
         * callback; each subclass does that after this returns.
         */
        internal open fun onSuccess(response: SdkResponse) {
            super.onSuccess()
            LOGGER.endOperation(response)
        }

        /**
         * A separate overload from run(), which each subclass overrides and which calls this
         * first.
         */
        fun run(request: SdkRequest) {
            super.run()
            LOGGER.startOperation(request)
        }
    }

    /**
     * startCancel has three outcomes. Not yet started: it is marked canceled and answered at once,
     * and run later skips the work. Already completed: it is answered with CANCEL_FAILED. Still
     * running: the subclass override decides. Without an override, a later onSuccess answers with
     * CANCEL_FAILED.
     */
    internal abstract inner class CancelableOperation(
        callback: ErrorCallback
    ) : ExternalOperation(callback) {
        /**
         * Set only by startCancel before run; run checks it to skip the work.
         */
        var canceled = false
        private var cancellationCallback: Callback? = null

        /**
         * cancellationCallback must already be set by startCancel; otherwise the !! throws. It is
         * then dropped, so a later onSuccess does not answer the cancel a second time.
         */
        fun onCancelFailure(e: TerminalException) {
            cancellationCallback!!.onFailure(e)
            cancellationCallback = null
        }

        /**
         * Frees the slot before answering, so the next enqueueOperation sees a NullOperation
         * instead of failing this operation.
         */
        fun onCancelSuccess() {
            operationInProgress = NullOperation()
            cancellationCallback!!.onSuccess()
        }

        /**
         * A cancel requested mid-run and not yet answered fails here, because the work finished
         * first.
         */
        override fun onSuccess(response: SdkResponse) {
            super.onSuccess(response)
            cancellationCallback?.onFailure(
                TerminalException(CANCEL_FAILED, "Operation completed before it could be canceled")
            )
        }

        /**
         * For example, cancelling a job still queued behind another sets canceled and answers
         * success. When that job's run comes, it only logs its start and returns.
         */
        internal open fun startCancel(callback: Callback) {
            cancellationCallback = callback

            if (!started) {
                canceled = true
                cancellationCallback!!.onSuccess()
            } else if (completed) {
                cancellationCallback!!.onFailure(
                    TerminalException(
                        CANCEL_FAILED,
                        "Operation completed before it could be canceled"
                    )
                )
            }
        }
    }

    /**
     * Not cancelable: one API call, reported through onSuccess or onFailure.
     */
    private inner class CancelPaymentIntentOperation(
        private val intent: PaymentIntent,
        callback: PaymentIntentCallback
    ) : ExternalOperation(callback) {

        internal fun onSuccess(canceledIntent: PaymentIntent) {
            // The log is closed and the slot freed before the caller's callback runs.
            super.onSuccess(SdkResponse.success(canceledIntent))
            (callback as PaymentIntentCallback).onSuccess(canceledIntent)
        }

        override fun run() {
            super.run(SdkRequest.cancelPaymentIntent(intent))
            try {
                val request = apiRequestFactory.cancelPaymentIntent(intent)
                onSuccess(apiClient.cancelPaymentIntent(request))
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * No startCancel override, so only a check that has not started can be cancelled; a running
     * check is not interrupted.
     */
    private inner class CheckForUpdateOperation(
        callback: ReaderSoftwareUpdateCallback
    ) : CancelableOperation(callback) {

        internal fun onSuccess(update: ReaderSoftwareUpdate?) {
            super.onSuccess(SdkResponse.success())
            (callback as ReaderSoftwareUpdateCallback).onSuccess(update)
        }

        override fun run() {
            super.run(SdkRequest.checkForUpdate())
            // Returns after opening the log operation without reporting, which leaves this
            // operation in the slot.
            if (canceled) return
            try {
                onSuccess(adapter.checkForUpdate())
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * Checks location services, moves status to waiting for input, reads the card through the
     * adapter, then attaches the card data to the intent it was given. ProcessPaymentOperation
     * requires that data to be present.
     */
    private inner class CollectPaymentMethodOperation(
        private val intent: PaymentIntent,
        private val listener: ReaderDisplayListener,
        callback: PaymentIntentCallback
    ) : CancelableOperation(callback) {

        override fun onFailure(e: TerminalException) {
            // The payment flow ends before super runs, so the status is already reset when the
            // callback sees the error.
            statusManager.endPaymentFlow()
            super.onFailure(e)
        }

        internal fun onSuccess(paymentMethodData: PaymentMethodData) {
            super.onSuccess(SdkResponse.success(intent))
            // The same intent object passed in is changed and then returned to the caller.
            intent.paymentMethodData = paymentMethodData
            (callback as PaymentIntentCallback).onSuccess(intent)
        }

        override fun run() {
            super.run(SdkRequest.collectPaymentMethod(intent))
            if (!canceled) {
                try {
                    locationValidator.validateLocationServices()
                    statusManager.waitForInput()
                    onSuccess(adapter.collectPaymentMethod(intent, listener))
                } catch (e: TerminalException) {
                    onFailure(e)
                }
            }
        }

        /**
         * For a running collect, it cancels in the adapter, ends the payment flow and answers
         * success right away, without waiting for the adapter call to return.
         */
        override fun startCancel(callback: Callback) {
            super.startCancel(callback)
            // Before the run or after success, super has already answered the cancel.
            if (canceled || completed) return
            adapter.cancelCollectPaymentMethod()
            statusManager.endPaymentFlow()
            onCancelSuccess()
        }
    }

    /**
     * Connects, fetches a connection token, opens an RPC session, then activates the reader. The
     * same token is used for both requests.
     */
    private inner class ConnectReaderOperation(
        private val reader: Reader,
        callback: ReaderCallback
    ) : ExternalOperation(callback) {

        internal fun onSuccess(reader: Reader) {
            super.onSuccess(SdkResponse.success(reader))
            // The status moves to ready for payment before the caller's callback runs.
            statusManager.readyForPayment()
            (callback as ReaderCallback).onSuccess(reader)
        }

        override fun run() {
            super.run(SdkRequest.connectReader(reader))
            try {
                // Checked on the executor thread when the job runs, so a second connect queued
                // behind a successful one fails here.
                if (getConnectionStatus() != NOT_CONNECTED) {
                    throw TerminalException(
                        ALREADY_CONNECTED_TO_READER,
                        "You must disconnect from reader before starting a new connection."
                    )
                }

                val connectedReader = adapter.connectReader(reader)
                val connectionToken = connectionTokenManager.getToken()
                val sessionResponse = apiClient.generatePosSdkSession(
                    apiRequestFactory.generatePosRpcSession(connectionToken)
                )
                // The RPC session token is stored before activation; the activation response then
                // supplies the account id and Stripe session token.
                sessionTokenManager.rpcSessionToken = sessionResponse.rpcSessionToken
                val activationResponse = apiClient.activateReader(
                    apiRequestFactory.activateReader(connectedReader, connectionToken)
                )
                this@TerminalSession.accountId = activationResponse.accountId
                sessionTokenManager.stripeSessionToken = activationResponse.stripeSessionToken
                connectedReader.activate(activationResponse)

                LOGGER.i(null, "reader_id", connectedReader.id)
                onSuccess(connectedReader)
            } catch (e: TerminalException) {
                // ALREADY_CONNECTED_TO_READER is excluded so that rejecting a second connect does
                // not tear down the existing connection.
                if (e.errorCode != ALREADY_CONNECTED_TO_READER) {
                    emergencyDisconnectReader()
                }
                onFailure(e)
            }
        }
    }

    /**
     * One API call built from the given parameters.
     */
    private inner class CreatePaymentIntentOperation(
        private val params: PaymentIntentParameters,
        callback: PaymentIntentCallback
    ) : ExternalOperation(callback) {

        internal fun onSuccess(intent: PaymentIntent) {
            super.onSuccess(SdkResponse.success(intent))
            (callback as PaymentIntentCallback).onSuccess(intent)
        }

        override fun run() {
            super.run(SdkRequest.createPaymentIntent(params))
            try {
                val response = apiClient.createPaymentIntent(
                    apiRequestFactory.createPaymentIntent(params)
                )
                onSuccess(response)
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * Not cancelable; it disconnects through the adapter.
     */
    private inner class DisconnectReaderOperation(
        callback: Callback
    ) : ExternalOperation(callback) {

        /**
         * This overrides the no-argument Operation.onSuccess. Its super call reaches
         * ExternalOperation's one-argument version, whose own super call reaches
         * Operation.onSuccess, so there is no recursion.
         */
        internal override fun onSuccess() {
            super.onSuccess(SdkResponse.success())
            (callback as Callback).onSuccess()
        }

        override fun run() {
            super.run(SdkRequest.disconnectReader())
            try {
                adapter.disconnectReader()
                onSuccess()
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * onSuccess is called only after adapter.discoverReaders returns; it is refused while a reader
     * is connected.
     */
    private inner class DiscoverReadersOperation(
        private val config: DiscoveryConfiguration,
        private val listener: DiscoveryListener,
        callback: Callback
    ) : CancelableOperation(callback) {

        internal override fun onSuccess() {
            super.onSuccess(SdkResponse.success())
            (callback as Callback).onSuccess()
        }

        override fun run() {
            super.run(SdkRequest.discoverReaders(config))
            if (!canceled) {
                try {
                    if (getConnectionStatus() != NOT_CONNECTED) {
                        throw TerminalException(
                            ALREADY_CONNECTED_TO_READER,
                            "You must disconnect from reader before discovering readers."
                        )
                    }
                    adapter.discoverReaders(config, listener)
                    onSuccess()
                } catch (e: TerminalException) {
                    onFailure(e)
                }
            }
        }

        override fun startCancel(callback: Callback) {
            super.startCancel(callback)
            if (canceled || completed) return
            // Passes false here, whereas connectReader passes true.
            adapter.cancelDiscoverReaders(false)
            onCancelSuccess()
        }
    }

    /**
     * Like CheckForUpdateOperation: with no startCancel override, only an install that has not
     * started can be cancelled.
     */
    private inner class InstallUpdateOperation(
        private val update: ReaderSoftwareUpdate,
        private val listener: ReaderSoftwareUpdateListener,
        callback: Callback
    ) : CancelableOperation(callback) {

        internal override fun onSuccess() {
            super.onSuccess(SdkResponse.success())
            (callback as Callback).onSuccess()
        }

        override fun run() {
            super.run(SdkRequest.installUpdate())
            if (canceled) return
            try {
                adapter.installUpdate(this.update, this.listener)
                onSuccess()
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * The idle marker placed in the slot whenever no caller's operation is active.
     */
    private inner class NullOperation : InternalOperation()

    /**
     * Needs card data from a prior collect, marks the status as processing, then confirms the
     * intent. The payment flow ends on both success and failure.
     */
    private inner class ProcessPaymentOperation(
        private val intent: PaymentIntent,
        callback: PaymentIntentCallback
    ) : ExternalOperation(callback) {

        override fun onFailure(e: TerminalException) {
            // Unlike CollectPaymentMethodOperation, the callback runs here before the payment flow
            // ends.
            super.onFailure(e)
            statusManager.endPaymentFlow()
        }

        internal fun onSuccess(confirmedIntent: PaymentIntent) {
            super.onSuccess(SdkResponse.success(confirmedIntent))
            statusManager.endPaymentFlow()
            (callback as PaymentIntentCallback).onSuccess(confirmedIntent)
        }

        override fun run() {
            super.run(SdkRequest.confirmPaymentIntent(intent))
            try {
                // For example, an intent fresh from createPaymentIntent with no collect step has
                // null card data. It fails with PROCESS_INVALID_PAYMENT_INTENT, and onFailure
                // still ends the payment flow.
                if (intent.paymentMethodData == null) {
                    throw TerminalException(
                        PROCESS_INVALID_PAYMENT_INTENT,
                        "The PaymentIntent is not ready for processing."
                    )
                }
                statusManager.processing()
                val request = apiRequestFactory.confirmPaymentIntent(intent)
                val response = apiClient.confirmPaymentIntent(request)
                onSuccess(response)
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    /**
     * Two phases: reading the card on the reader, then creating a payment method through the API.
     * Cancelling works only in the first phase.
     */
    private inner class ReadReusableCardOperation(
        private val params: ReadReusableCardParameters,
        private val listener: ReaderDisplayListener,
        callback: PaymentMethodCallback
    ) : CancelableOperation(callback) {
        /**
         * Stays null until the adapter returns card data, and startCancel uses it to tell which
         * phase is running.
         */
        private var paymentMethodData: PaymentMethodData? = null

        override fun onFailure(e: TerminalException) {
            super.onFailure(e)
            statusManager.endPaymentFlow()
        }

        internal fun onSuccess(paymentMethod: PaymentMethod) {
            super.onSuccess(SdkResponse.success(paymentMethod))
            statusManager.endPaymentFlow()
            (callback as PaymentMethodCallback).onSuccess(paymentMethod)
        }

        override fun run() {
            super.run(SdkRequest.readReusableCard())
            if (!canceled) {
                try {
                    locationValidator.validateLocationServices()
                    statusManager.waitForInput()
                    paymentMethodData = adapter.readReusableCard(listener)
                    // The !! holds because the value was assigned just above.
                    val request = apiRequestFactory.createPaymentMethod(params, paymentMethodData!!)
                    onSuccess(apiClient.createCardPaymentMethod(request))
                } catch (e: TerminalException) {
                    onFailure(e)
                }
            }
        }

        override fun startCancel(callback: Callback) {
            super.startCancel(callback)
            if (canceled || completed) return
            // For example, a cancel while waiting for a card tap stops the read and answers
            // success. A cancel after the card was read, during the API call, answers
            // CANCEL_FAILED.
            if (paymentMethodData == null) {
                adapter.cancelCollectPaymentMethod()
                statusManager.endPaymentFlow()
                onCancelSuccess()
            } else {
                onCancelFailure(
                    TerminalException(CANCEL_FAILED, "Too late to cancel this operation")
                )
            }
        }
    }

    /**
     * One API call by client secret; the logged request carries no arguments, so the secret is not
     * passed to it.
     */
    private inner class RetrievePaymentIntentOperation(
        private val clientSecret: String,
        callback: PaymentIntentCallback
    ) : ExternalOperation(callback) {

        internal fun onSuccess(intent: PaymentIntent) {
            super.onSuccess(SdkResponse.success(intent))
            (callback as PaymentIntentCallback).onSuccess(intent)
        }

        override fun run() {
            super.run(SdkRequest.retrievePaymentIntent())
            try {
                onSuccess(
                    apiClient.retrievePaymentIntent(
                        apiRequestFactory.retrievePaymentIntent(clientSecret)
                    )
                )
            } catch (e: TerminalException) {
                onFailure(e)
            }
        }
    }

    companion object {
        /**
         * Shared by every operation for error logs and the startOperation/endOperation pairs.
         */
        private val LOGGER = Log.getLogger(TerminalSession::class.java)
    }
}
