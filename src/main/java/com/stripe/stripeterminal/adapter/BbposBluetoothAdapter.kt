/*
 * Turns blocking Adapter calls into calls on a callback-driven BBPOS reader SDK. Each public
 * command stores a new ReaderOperation in operationInProgress, starts an SDK call, and then waits
 * on get(). The on* methods receive SDK callbacks and pass each one to the current operation if
 * its type matches, which ends the operation through set or setException. Only one operation is
 * tracked at a time, so starting a command replaces whatever was stored before. Connection,
 * disconnect, battery and reader events also go to TerminalStatusManager, and software updates run
 * as a queue of steps that advance one callback at a time.
 */
package com.stripe.stripeterminal.adapter

import android.bluetooth.BluetoothDevice
import com.google.common.collect.Queues
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.ota.BBDeviceControllerNotSetException
import com.stripe.bbpos.bbdevice.ota.BBDeviceNotConnectedException
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.bbpos.bbdevice.ota.NoInternetConnectionException
import com.stripe.bbpos.bbdevice.ota.OTAServerURLNotSetException
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.bbpos.BbposDeviceController
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReaderInfo
import com.stripe.stripeterminal.model.internal.ReaderTargetVersion
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue

/**
 * Adapter for async BBPOS SDK calls.
 */
internal class BbposBluetoothAdapter(
    private val bbDeviceController: BbposDeviceController,
    private val bbDeviceOtaController: BBDeviceOTAController,
    private val statusManager: TerminalStatusManager
) : Adapter(LOGGER) {

    /**
     * This only asks the SDK to stop reading the card; the waiting collect operation ends later,
     * when the SDK reports the cancel through onCancelCollectPaymentMethod and the operation fails
     * with CANCELED.
     */
    override fun cancelCollectPaymentMethod() {
        bbDeviceController.cancelCheckCard()
    }

    override fun cancelDiscoverReaders(cancelSilently: Boolean) {
        // When nothing is running, the cancel is stored in operationToCancel, so the next
        // DiscoverReadersOperation.execute throws CANCELED before it scans. Otherwise only a
        // running discovery is canceled, and any other running operation is left as it is.
        if (operationInProgress.javaClass == NullOperation::class.java) {
            // cancel was called when an operation was not in progress, defer cancel to the next
            // discover readers call
            operationToCancel = DiscoverReadersOperation::class.java
        } else if (checkOperationInProgress(DiscoverReadersOperation::class.java)) {
            (operationInProgress as DiscoverReadersOperation).cancel(cancelSilently)
        }
    }

    override fun checkForUpdate(): ReaderSoftwareUpdate? {
        LOGGER.d("checkForUpdate")
        // The operation must be stored before execute, because onReturnTargetVersion finds it
        // through operationInProgress; the result is null when the SDK returns no target version.
        operationInProgress = CheckForUpdateOperation()
        return (operationInProgress as CheckForUpdateOperation).execute()
    }

    override fun collectPaymentMethod(
        paymentIntent: PaymentIntent,
        listener: ReaderDisplayListener
    ): PaymentMethodData {
        LOGGER.d("collectPaymentMethod")
        // The false flag selects the tap-enabled card mode in createDataFromIntent. The call
        // blocks until onCollectPaymentMethod, onCancelCollectPaymentMethod or onFailure ends the
        // operation.
        operationInProgress = CollectPaymentMethodOperation(paymentIntent, false, listener)
        return (operationInProgress as CollectPaymentMethodOperation).execute()
    }

    override fun connectReader(reader: Reader): Reader {
        LOGGER.d("connectReader")

        // Status becomes connecting before the Bluetooth connect starts; connected is reported
        // later from onReportReaderInfo, once the reader info has arrived.
        statusManager.connecting(reader)
        operationInProgress = ConnectReaderOperation(reader)
        return (operationInProgress as ConnectReaderOperation).execute()
    }

    override fun disconnectReader() {
        LOGGER.d("disconnectReader")

        // The stored type must be DisconnectReaderOperation when the SDK reports the disconnect,
        // or onDisconnectReader treats the disconnect as unexpected.
        operationInProgress = DisconnectReaderOperation()
        operationInProgress.execute()
    }

    override fun discoverReaders(
        config: DiscoveryConfiguration,
        listener: DiscoveryListener
    ) {
        LOGGER.d("discoverReaders")

        // The call returns only when the scan is canceled, times out or fails; in the meantime,
        // readers found are pushed to the listener through onDiscoverReaders.
        operationInProgress = DiscoverReadersOperation(config, listener)
        operationInProgress.execute()
    }

    override fun installUpdate(
        update: ReaderSoftwareUpdate,
        listener: ReaderSoftwareUpdateListener
    ) {
        LOGGER.d("installUpdate")

        // The call blocks until every queued install step has completed or one of them fails.
        operationInProgress = InstallUpdateOperation(update, listener)
        operationInProgress.execute()
    }

    override fun readReusableCard(listener: ReaderDisplayListener): PaymentMethodData {
        LOGGER.d("readReusableCard")

        // A reusable-card intent and the true flag make the card mode swipe or insert only,
        // without tap.
        operationInProgress =
            CollectPaymentMethodOperation(PaymentIntent.forReusableCard(), true, listener)
        return (operationInProgress as CollectPaymentMethodOperation).execute()
    }

    fun onCancelCollectPaymentMethod() {
        // Calls for other operation types are ignored, so a late cancel callback cannot fail an
        // unrelated operation.
        if (checkOperationInProgress(CollectPaymentMethodOperation::class.java)) {
            (operationInProgress as CollectPaymentMethodOperation).completeCancel()
        }
    }

    fun onCollectPaymentMethod(data: PaymentMethodData) {
        // The card data becomes the return value of the waiting collectPaymentMethod or
        // readReusableCard call.
        if (checkOperationInProgress(CollectPaymentMethodOperation::class.java)) {
            (operationInProgress as CollectPaymentMethodOperation).set(data)
        }
    }

    fun onCompleteUpdateStep() {
        // The SDK reports that one update step has finished; the install operation then either
        // starts the next step or completes.
        if (checkOperationInProgress(InstallUpdateOperation::class.java)) {
            (operationInProgress as InstallUpdateOperation).runNextInstallStep()
        }
    }

    fun onConnectDevice(device: BluetoothDevice) {
        // This is the first half of connecting: the device is stored and reader info is requested,
        // and connectReader returns only after onReportReaderInfo.
        if (checkOperationInProgress(ConnectReaderOperation::class.java)) {
            (operationInProgress as ConnectReaderOperation).onConnectDevice(device)
        }
    }

    fun onDisconnectReader() {
        // The check uses the exact class, so a disconnect during any other operation, or with none
        // running, counts as unexpected and goes to onFailure with BLUETOOTH_DISCONNECTED.
        if (operationInProgress.javaClass == DisconnectReaderOperation::class.java) {
            // The status is updated before set(null) releases the waiting disconnectReader call.
            statusManager.expectedDisconnect()
            (operationInProgress as DisconnectReaderOperation).set(null)
        } else {
            // disconnected when we were not in the process of disconnecting
            statusManager.unexpectedDisconnect()
            onFailure(TerminalException(
                TerminalErrorCode.BLUETOOTH_DISCONNECTED,
                "Bluetooth unexpectedly disconnected during operation."
            ))
        }
    }

    fun onDiscoverReaders(readers: List<Reader>) {
        if (expectOperationInProgress(DiscoverReadersOperation::class.java)) {
            (operationInProgress as DiscoverReadersOperation).onUpdateDiscoveredReaders(readers)
        }
    }

    fun onFailure(e: TerminalException) {
        // This fails whichever operation is current, whatever its type.
        operationInProgress.setException(e)
    }

    fun onReportLowBatteryWarning() {
        // This goes straight to the status manager and does not depend on the current operation.
        statusManager.reportLowBatteryWarning()
    }

    fun onReportReaderEvent(event: ReaderEvent) {
        statusManager.reportReaderEvent(event)
    }

    fun onReportReaderInfo(readerInfo: ReaderInfo) {
        // This is the second half of connecting; ConnectReaderOperation builds the Reader from the
        // stored device and this info.
        if (expectOperationInProgress(ConnectReaderOperation::class.java)) {
            (operationInProgress as ConnectReaderOperation).onReportReaderInfo(readerInfo)
        }
    }

    fun onReportUpdateProgress(progress: Float) {
        // The progress is for the current step only; InstallUpdateOperation scales it across all
        // steps.
        if (checkOperationInProgress(InstallUpdateOperation::class.java)) {
            (operationInProgress as InstallUpdateOperation).onReportUpdateProgress(progress)
        }
    }

    fun onRequestDisplayReaderMessage(message: ReaderDisplayMessage) {
        // Display requests reach the collect listener only while a collect is current.
        if (expectOperationInProgress(CollectPaymentMethodOperation::class.java)) {
            (operationInProgress as CollectPaymentMethodOperation)
                .onRequestDisplayReaderMessage(message)
        }
    }

    fun onRequestReaderInput(options: ReaderInputOptions) {
        // Input requests reach the same listener that was passed to collectPaymentMethod or
        // readReusableCard.
        if (expectOperationInProgress(CollectPaymentMethodOperation::class.java)) {
            (operationInProgress as CollectPaymentMethodOperation).onRequestReaderInput(options)
        }
    }

    fun onReturnTargetVersion(targetVersion: ReaderTargetVersion?) {
        if (expectOperationInProgress(CheckForUpdateOperation::class.java)) {
            // A null target version means no update is available, so checkForUpdate returns null.
            if (targetVersion == null) {
                (operationInProgress as CheckForUpdateOperation).set(null)
            } else {
                // The update is built for the reader the status manager holds as connected,
                // together with the returned target version.
                val connectedReader = statusManager.connectedReader!!
                val update = ReaderSoftwareUpdate.create(
                    connectedReader,
                    targetVersion
                )
                (operationInProgress as CheckForUpdateOperation).set(update)
            }
        }
    }

    /**
     * Starts a target-version request and waits; the answer arrives through onReturnTargetVersion.
     * SDK exceptions thrown while the request starts become TerminalException: configuration
     * problems map to READER_SOFTWARE_UPDATE_FAILED, a missing reader maps to the READER_ERROR
     * code, and no internet maps to the SERVER_ERROR code.
     */
    private inner class CheckForUpdateOperation : ReaderOperation<ReaderSoftwareUpdate?>() {
        // Update parameters
        private val GET_TARGET_PARAMS = Hashtable(
            mapOf(
                "forceUpdate" to "false",
                "vendorID" to "<vendor-id>",
                "vendorSecret" to "<vendor-secret>",
                "appID" to "<app-id>",
                "appSecret" to "<app-secret>"
            )
        )

        override fun execute(): ReaderSoftwareUpdate? {
            try {
                bbDeviceOtaController.getTargetVersionWithData(GET_TARGET_PARAMS)
            } catch (e: BBDeviceControllerNotSetException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                    "Update failed due to configuration error"
                )
            } catch (e: OTAServerURLNotSetException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                    "Update failed due to configuration error"
                )
            } catch (e: BBDeviceNotConnectedException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_READER_ERROR,
                    "Update failed since there is no connected reader"
                )
            } catch (e: NoInternetConnectionException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR,
                    "Update failed due to lack of internet connection"
                )
            }

            // This is reached only when the request started without throwing.
            return get()
        }
    }

    /**
     * Carries the listener for the reader's display and input prompts and builds the EMV start
     * data from the intent.
     */
    private inner class CollectPaymentMethodOperation(
        private val intent: PaymentIntent,
        private val forReusableCard: Boolean,
        private val listener: ReaderDisplayListener
    ) : ReaderOperation<PaymentMethodData>() {
        override fun execute(): PaymentMethodData {
            val data = createDataFromIntent(intent, forReusableCard)
            bbDeviceController.startEmv(data)
            return get()
        }

        @SuppressWarnings("MagicNumber")
        private fun createDataFromIntent(
            intent: PaymentIntent,
            forReusableCard: Boolean
        ): Hashtable<String, Any> {
            val data = Hashtable<String, Any>()
            // intent.created is in seconds and Date takes milliseconds; for example, 1500 becomes
            // 1,500,000 ms.
            val date = Date(intent.created * 1000)
            // The pattern gives twelve digits (two each for year, month, day, hour, minute and
            // second) in the default time zone, and Locale.US keeps the digits ASCII.
            val time = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(date)

            data["emvOption"] = BBDeviceController.EmvOption.START
            data["terminalTime"] = time
            data["checkCardMode"] = if (forReusableCard) {
                BBDeviceController.CheckCardMode.SWIPE_OR_INSERT
            } else {
                BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP
            }
            data["currencyCode"] = "840"
            // The amount is passed unchanged from the intent.
            data["amount"] = intent.amount
            data["transactionType"] = BBDeviceController.TransactionType.GOODS
            return data
        }

        fun completeCancel() {
            // Called once the SDK confirms the cancel that cancelCollectPaymentMethod asked for.
            setException(TerminalException(
                TerminalErrorCode.CANCELED,
                "CollectPaymentMethod was canceled by the user"
            ))
        }

        fun onRequestDisplayReaderMessage(message: ReaderDisplayMessage) {
            listener.onRequestReaderDisplayMessage(message)
        }

        fun onRequestReaderInput(options: ReaderInputOptions) {
            listener.onRequestReaderInput(options)
        }
    }

    /**
     * The device field links the two callbacks: onConnectDevice sets it and onReportReaderInfo
     * reads it. If info arrives without a device, the connect fails with UNEXPECTED_SDK_ERROR.
     */
    private inner class ConnectReaderOperation(private val reader: Reader) :
        ReaderOperation<Reader>() {
        private var device: BluetoothDevice? = null

        override fun execute(): Reader {
            val bluetoothDevice = reader.device

            // A reader without a Bluetooth device fails at once, with no SDK call, and get() then
            // throws that failure.
            if (bluetoothDevice != null) {
                bbDeviceController.connectBT(bluetoothDevice)
            } else {
                setException(TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Connect reader failed unexpectedly"
                ))
            }

            return get()
        }

        fun onConnectDevice(device: BluetoothDevice) {
            this.device = device
            bbDeviceController.getDeviceInfo()
        }

        fun onReportReaderInfo(info: ReaderInfo) {
            val device = this.device

            if (device != null) {
                // The returned Reader is built from the connected device and the reported info
                // rather than taken from connectReader's argument, and its type is fixed to
                // CHIPPER_2X.
                val reader = Reader(device, null, DeviceType.CHIPPER_2X, info)
                LOGGER.i(null, "reader_software_version", reader.softwareVersion)
                // The status manager learns of the connection before set releases the waiting
                // connectReader call.
                statusManager.connected(reader)
                set(reader)
            } else {
                setException(TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Connect reader failed unexpectedly"
                ))
            }
        }
    }

    private inner class DisconnectReaderOperation : ReaderOperation<Void?>() {
        override fun execute(): Void? {
            // The operation completes in onDisconnectReader, through set(null).
            bbDeviceController.disconnectBT()
            return get()
        }
    }

    private inner class DiscoverReadersOperation(
        private val config: DiscoveryConfiguration,
        private val listener: DiscoveryListener
    ) : ReaderOperation<Void?>() {
        fun cancel(cancelSilently: Boolean) {
            // The scan is stopped first in both cases; a silent cancel completes normally, so
            // discoverReaders returns without an error.
            bbDeviceController.stopBLEScan()
            if (cancelSilently) {
                set(null)
            } else {
                setException(TerminalException(
                    TerminalErrorCode.CANCELED,
                    "DiscoverReaders was canceled by the user"
                ))
            }
        }

        override fun execute(): Void? {
            if (operationToCancel == DiscoverReadersOperation::class.java) {
                operationToCancel = null
                throw TerminalException(
                    TerminalErrorCode.CANCELED,
                    "DiscoverReaders was canceled by the user"
                )
            }
            bbDeviceController.startBLEScan(listener, config)
            var timer: Timer? = null
            // The timeout is in seconds and 0 means no timeout; for example, 15 gives a delay of
            // 15000 ms.
            if (config.timeout != 0) {
                timer = Timer()
                val delayMillis = config.timeout * 1000L
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // if discover readers not interrupted, stop scan and fail with a timeout
                        if (!future.isDone) {
                            bbDeviceController.stopBLEScan()
                            setException(TerminalException(
                                TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT,
                                "Bluetooth scan timed out"
                            ))
                        }
                    }
                }, delayMillis)
            }
            // The timer's thread ends with the discovery, however the discovery ends.
            try {
                return get()
            } finally {
                timer?.cancel()
            }
        }

        fun onUpdateDiscoveredReaders(readers: List<Reader>) {
            listener.onUpdateDiscoveredReaders(readers)
        }
    }

    /**
     * Queues one step each for the key, config and firmware parts of the update, in that order.
     * The first step starts in execute, and each onCompleteUpdateStep callback starts the next one
     * until the queue is empty. Progress for each step is scaled into an overall fraction.
     */
    private inner class InstallUpdateOperation(
        update: ReaderSoftwareUpdate,
        private val listener: ReaderSoftwareUpdateListener
    ) : ReaderOperation<Void?>() {
        // Update parameters
        private val UPDATE_PARAMS = Hashtable<String, Any>(
            mapOf(
                "forceUpdate" to false,
                "vendorID" to "<vendor-id>",
                "vendorSecret" to "<vendor-secret>",
                "appID" to "<app-id>",
                "appSecret" to "<app-secret>"
            )
        )

        // Update steps still to install, run one after another
        private val installSteps: LinkedBlockingQueue<InstallStep>
        private val totalSteps: Int
        private var completedSteps = 0

        init {
            installSteps = Queues.newLinkedBlockingQueue()
            if (update.hasKeyUpdate()) {
                installSteps.add(object : InstallStep {
                    override fun startInstall() {
                        bbDeviceOtaController.startRemoteKeyInjection(UPDATE_PARAMS)
                    }
                })
            }
            if (update.hasConfigUpdate()) {
                installSteps.add(object : InstallStep {
                    override fun startInstall() {
                        bbDeviceOtaController.startRemoteConfigUpdate(UPDATE_PARAMS)
                    }
                })
            }
            if (update.hasFirmwareUpdate()) {
                installSteps.add(object : InstallStep {
                    override fun startInstall() {
                        bbDeviceOtaController.startRemoteFirmwareUpdate(UPDATE_PARAMS)
                    }
                })
            }

            // An update with nothing to install fails while it is built; execute then skips the
            // SDK and get() throws this error.
            if (installSteps.isEmpty()) {
                setException(TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Attempted to install empty update object."
                ))
            }

            // The total is fixed once the queue is filled, so progress keeps the same denominator
            // while steps are removed.
            totalSteps = installSteps.size
        }

        override fun execute(): Void? {
            // an empty update already failed in init; get() reports that
            if (installSteps.isNotEmpty()) {
                // A TerminalException from the first step leaves execute and reaches the caller
                // directly; later steps are started in runNextInstallStep, which catches it
                // instead.
                installSteps.remove().run()
            }
            return get()
        }

        fun onReportUpdateProgress(progress: Float) {
            // Example: with 3 steps, 1 completed and the current step at 0.5, the overall progress
            // is (1 + 0.5) / 3 = 0.5.
            listener.onReportReaderSoftwareUpdateProgress(
                (completedSteps + progress) / totalSteps
            )
        }

        fun runNextInstallStep() {
            // The finished step is counted before the next one starts, so later progress reports
            // build on it.
            completedSteps += 1
            if (installSteps.isEmpty()) {
                set(null)
            } else {
                try {
                    installSteps.remove().run()
                } catch (e: TerminalException) {
                    setException(e)
                }
            }
        }
    }

    /**
     * run wraps each OTA start call and maps its SDK exceptions to the same TerminalException
     * codes that CheckForUpdateOperation uses.
     */
    private interface InstallStep {
        fun run() {
            try {
                startInstall()
            } catch (e: BBDeviceControllerNotSetException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                    "Update failed due to configuration error"
                )
            } catch (e: OTAServerURLNotSetException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                    "Update failed due to configuration error"
                )
            } catch (e: BBDeviceNotConnectedException) {
                // Reader was disconnected.
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_READER_ERROR,
                    "Update failed since there is no connected reader"
                )
            } catch (e: NoInternetConnectionException) {
                throw TerminalException(
                    TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR,
                    "Update failed due to lack of internet connection"
                )
            }
        }

        /**
         * Each implementation starts one OTA action with the operation's UPDATE_PARAMS.
         */
        fun startInstall()
    }

    companion object {
        /**
         * This one logger is shared by every instance and is also passed to the Adapter
         * constructor.
         */
        private val LOGGER = Log.getLogger(BbposBluetoothAdapter::class.java)
    }
}
