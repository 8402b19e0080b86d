/*
 * Receives callbacks from a card reader controller and passes the relevant ones to a Bluetooth
 * adapter. Reader-specific enums become terminal display messages, reader events, input options or
 * TerminalException failures. Most callbacks only log, and before logging each string is reduced
 * to its length, each hashtable to its keys and each list of devices to their names. The
 * controller and adapter fields must be set before any callback that forwards something arrives.
 * The swipeReason field is shared state: display-text callbacks write it, and a later
 * magnetic-stripe check-card result reads it. Card data reaches adapter.onCollectPaymentMethod
 * from onReturnCheckCardResult or onRequestOnlineProcess, and failures reach adapter.onFailure
 * from onError, onBTScanTimeout, onReturnCheckCardResult, onReturnTransactionResult and
 * onWaitingForCard.
 */
package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothDevice
import com.google.common.collect.Lists
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.BBDeviceController.AccountSelectionResult
import com.stripe.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError
import com.stripe.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener
import com.stripe.bbpos.bbdevice.BBDeviceController.BatteryStatus
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardMode
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardResult
import com.stripe.bbpos.bbdevice.BBDeviceController.ContactlessStatus
import com.stripe.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone
import com.stripe.bbpos.bbdevice.BBDeviceController.DisplayPromptResult
import com.stripe.bbpos.bbdevice.BBDeviceController.DisplayText
import com.stripe.bbpos.bbdevice.BBDeviceController.Error
import com.stripe.bbpos.bbdevice.BBDeviceController.FunctionKey
import com.stripe.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult
import com.stripe.bbpos.bbdevice.BBDeviceController.PhoneEntryResult
import com.stripe.bbpos.bbdevice.BBDeviceController.PinEntryResult
import com.stripe.bbpos.bbdevice.BBDeviceController.PinEntrySource
import com.stripe.bbpos.bbdevice.BBDeviceController.PrintResult
import com.stripe.bbpos.bbdevice.BBDeviceController.SessionError
import com.stripe.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus
import com.stripe.bbpos.bbdevice.BBDeviceController.TransactionResult
import com.stripe.bbpos.bbdevice.BBDeviceController.VASResult
import com.stripe.bbpos.bbdevice.CAPK
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.ReaderInputOptions.ReaderInputOption
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.BLUETOOTH_ERROR
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.BLUETOOTH_PERMISSION_DENIED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CANCELED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CARD_INSERT_NOT_READ
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CARD_READ_TIMED_OUT
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CARD_REMOVED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CARD_SWIPE_NOT_READ
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.LOCATION_SERVICES_DISABLED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.NOT_CONNECTED_TO_READER
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.PAYMENT_DECLINED_BY_READER
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.READER_BUSY
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.READER_COMMUNICATION_ERROR
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR
import com.stripe.stripeterminal.model.internal.EmvResult
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReaderInfo
import com.stripe.stripeterminal.model.internal.SwipeReason
import java.util.Hashtable
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implementation of [BBDeviceController.BBDeviceControllerListener] for the BBPOS SDK.
 */
@Singleton
class BbposDeviceControllerListener @Inject constructor() : BBDeviceControllerListener {
    /**
     * Used to answer the reader during a payment, through sendOnlineProcessResult and
     * selectApplication. Being lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException, so it must be set before onRequestOnlineProcess or
     * onRequestSelectApplication can run.
     */
    internal lateinit var controller: BbposDeviceController
    /**
     * Receives every forwarded event, reader list, payment method and failure. It must be assigned
     * before any callback that does more than log, or the lateinit access throws inside the
     * reader's callback.
     */
    internal lateinit var adapter: BbposBluetoothAdapter

    // The reason cited for a fallback swipe read.
    // See [#onRequestDisplayText] and [#onReturnCheckCardResult]
    internal var swipeReason: SwipeReason = SwipeReason.CHIP_ERROR

    /**
     * Wraps the code and message in a TerminalException and hands it to the adapter instead of
     * throwing. Callers therefore keep running afterwards, which is why onError uses explicit
     * returns after its fail-and-disconnect branches.
     */
    private fun fail(errorCode: TerminalErrorCode, errorMessage: String) {
        adapter.onFailure(TerminalException(errorCode, errorMessage))
    }

    /**
     * Only the length reaches the log, never the content. For example, a 40-character TLV string
     * logs as "[String length 40]", so card data, EMV payloads and error messages stay out of log
     * output.
     */
    private fun redact(string: String): String {
        return "[String length ${string.length}]"
    }

    /**
     * Logs the keys only and drops every value. A table with keys a and b prints as "[Hashtable:
     * {a, b}]", with the keys in whatever order the hashtable enumerates them.
     */
    private fun redact(hashtable: Hashtable<*, *>): String {
        return hashtable.keys.joinToString(", ", "[Hashtable: {", "}]")
    }

    /**
     * Each BluetoothDevice element is replaced by its name, and any other element is printed by
     * joinToString through its string form. Two devices named R1 and R2 give "[List: {R1, R2}]".
     */
    private fun redact(list: List<*>): String {
        return list.map {
            @Suppress("UnsafeCallOnNullableType")
            if (it is BluetoothDevice) it.name else it
        }.joinToString(", ", "[List: {", "}]")
    }

    /**
     * Turns the reader's awaited card mode into an ordered list of input options, always in the
     * order swipe, insert, tap. For example, SWIPE_OR_INSERT_OR_TAP yields [SWIPE, INSERT, TAP]
     * and INSERT_OR_TAP yields [INSERT, TAP]. Modes with no matching option throw, and
     * onWaitingForCard catches the exception.
     */
    @Throws(TerminalException::class)
    private fun translateCheckCardMode(checkCardMode: CheckCardMode): ReaderInputOptions {
        // A mutable list, so the branches below can add the options that come before the last one.
        val list = Lists.newArrayList<ReaderInputOption>()
        // The value of the when is the final option. Branches that allow several methods add the
        // earlier ones to the list as a side effect before yielding the last.
        val last = when (checkCardMode) {
            CheckCardMode.SWIPE_OR_INSERT -> {
                list.add(ReaderInputOption.SWIPE)
                ReaderInputOption.INSERT
            }
            CheckCardMode.SWIPE -> ReaderInputOption.SWIPE
            CheckCardMode.INSERT -> ReaderInputOption.INSERT
            CheckCardMode.TAP -> ReaderInputOption.TAP
            CheckCardMode.SWIPE_OR_TAP -> {
                list.add(ReaderInputOption.SWIPE)
                ReaderInputOption.TAP
            }
            CheckCardMode.SWIPE_OR_INSERT_OR_TAP -> {
                list.add(ReaderInputOption.SWIPE)
                list.add(ReaderInputOption.INSERT)
                ReaderInputOption.TAP
            }
            CheckCardMode.INSERT_OR_TAP -> {
                list.add(ReaderInputOption.INSERT)
                ReaderInputOption.TAP
            }
            // Manual PAN entry and QR code have no ReaderInputOption counterpart, so they are
            // rejected instead of being mapped.
            CheckCardMode.MANUAL_PAN_ENTRY,
            CheckCardMode.QR_CODE -> {
                throw TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Reader expecting unsupported input mode."
                )
            }
            else -> {
                // Covers any other CheckCardMode value the library defines, with the same error as
                // the explicitly rejected modes.
                throw TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Reader expecting unsupported input mode."
                )
            }
        }
        // Adding the final option last keeps the swipe-insert-tap order and guarantees the
        // returned list is never empty.
        list.add(last)
        return ReaderInputOptions(list)
    }

    override fun onAudioAutoConfigCompleted(success: Boolean, message: String) {
        LOGGER.d("onAudioAutoConfigCompleted($success, ${redact(message)})")
    }

    override fun onAudioAutoConfigError(audioAutoConfigError: AudioAutoConfigError) {
        LOGGER.d("onAudioAutoConfigError($audioAutoConfigError)")
    }

    override fun onAudioAutoConfigProgressUpdate(percentage: Double) {
        LOGGER.d("onAudioAutoConfigProgressUpdate($percentage)")
    }

    override fun onAudioDevicePlugged() {
        LOGGER.d("onAudioDevicePlugged()")
    }

    override fun onAudioDeviceUnplugged() {
        LOGGER.d("onAudioDeviceUnplugged()")
    }

    /**
     * The connected device object is handed straight to the adapter, which treats this as the
     * moment the reader connection is established.
     */
    override fun onBTConnected(bluetoothDevice: BluetoothDevice) {
        LOGGER.d("onBTConnected(${bluetoothDevice.name})")
        adapter.onConnectDevice(bluetoothDevice)
    }

    /**
     * Reports the loss of the link. onError uses this same adapter call to tear down after fatal
     * link or startup errors.
     */
    override fun onBTDisconnected() {
        LOGGER.d("onBTDisconnected()")
        adapter.onDisconnectReader()
    }

    override fun onBTRequestPairing() {
        LOGGER.d("onBTRequestPairing")
    }

    /**
     * Each scanned device is wrapped as a Reader of type CHIPPER_2X, with the constructor's other
     * two arguments null. An empty scan result still calls onDiscoverReaders, with an empty list.
     */
    override fun onBTReturnScanResults(devices: List<BluetoothDevice>) {
        LOGGER.d("onBTReturnScanResults(${redact(devices)})")
        // Presized to the device count, because every device becomes exactly one Reader.
        val readers = ArrayList<Reader>(devices.size)
        for (bluetoothDevice in devices) {
            readers.add(Reader(bluetoothDevice, null, DeviceType.CHIPPER_2X, null))
        }
        adapter.onDiscoverReaders(readers)
    }

    override fun onBTScanStopped() {
        LOGGER.d("onBTScanStopped()")
    }

    /**
     * Unlike onBTScanStopped, which only logs, a timeout is reported to the adapter as a
     * BLUETOOTH_SCAN_TIMED_OUT failure.
     */
    override fun onBTScanTimeout() {
        LOGGER.d("onBTScanTimeout()")
        fail(BLUETOOTH_SCAN_TIMED_OUT, "Bluetooth scan timed out.")
    }

    override fun onBarcodeReaderConnected() {
        LOGGER.d("onBarcodeReaderConnected()")
    }

    override fun onBarcodeReaderDisconnected() {
        LOGGER.d("onBarcodeReaderDisconnected()")
    }

    /**
     * The BatteryStatus value is only logged. The adapter gets a bare low-battery warning with no
     * level attached.
     */
    override fun onBatteryLow(batteryStatus: BatteryStatus) {
        LOGGER.d("onBatteryLow($batteryStatus)")
        adapter.onReportLowBatteryWarning()
    }

    override fun onDeviceDisplayingPrompt() {
        LOGGER.d("onDeviceDisplayingPrompt()")
    }

    override fun onDeviceHere(isHere: Boolean) {
        LOGGER.d("onDeviceHere($isHere)")
    }

    override fun onDeviceReset() {
        LOGGER.d("onDeviceReset()")
    }

    override fun onEnterStandbyMode() {
        LOGGER.d("onEnterStandbyMode()")
    }

    /**
     * Each reader error has one of three outcomes. Errors that mean the link cannot work call
     * fail, then disconnect, then return early. Mapped codes fall through to a single fail at the
     * end. Anything unlisted becomes UNEXPECTED_SDK_ERROR.
     */
    override fun onError(error: Error, message: String) {
        LOGGER.d("onError($error, ${redact(message)}")
        val errorCode = when (error) {
            // Because the when is an expression, each branch must either yield an error code or
            // leave the method with return.
            Error.BLUETOOTH_PERMISSION_DENIED -> BLUETOOTH_PERMISSION_DENIED
            // A denied Bluetooth location permission is reported under the
            // LOCATION_SERVICES_DISABLED code.
            Error.BLUETOOTH_LOCATION_PERMISSION_DENIED -> LOCATION_SERVICES_DISABLED
            // The failure is reported before the disconnect, so the adapter sees the error before
            // the reader goes away. The return skips the fail at the bottom, so the error is not
            // reported twice.
            Error.COMM_LINK_UNINITIALIZED -> {
                fail(NOT_CONNECTED_TO_READER, message)
                adapter.onDisconnectReader()
                return
            }
            // A busy reader is reported as READER_BUSY without disconnecting, since the link
            // itself is still up.
            Error.DEVICE_BUSY -> READER_BUSY
            // Communication, CRC and timeout errors all become READER_COMMUNICATION_ERROR and
            // leave the connection in place.
            Error.COMM_ERROR,
            Error.CRC_ERROR,
            Error.TIMEOUT -> READER_COMMUNICATION_ERROR
            // Bluetooth that fails to start, or lacks the needed support, ends the connection
            // attempt with BLUETOOTH_ERROR and a disconnect.
            Error.FAIL_TO_START_BT,
            Error.BTV4_NOT_SUPPORTED -> {
                fail(BLUETOOTH_ERROR, message)
                adapter.onDisconnectReader()
                return
            }
            // Audio-link failures have no dedicated terminal code. They are reported as unexpected
            // errors and followed by a disconnect.
            Error.AUDIO_PERMISSION_DENIED,
            Error.FAIL_TO_START_AUDIO,
            Error.VOLUME_WARNING_NOT_ACCEPTED -> {
                fail(UNEXPECTED_SDK_ERROR, message)
                adapter.onDisconnectReader()
                return
            }
            // USB-link failures are handled the same way as audio ones: an unexpected error, then
            // a disconnect.
            Error.USB_DEVICE_NOT_FOUND,
            Error.USB_DEVICE_PERMISSION_DENIED,
            Error.USB_NOT_SUPPORTED -> {
                fail(UNEXPECTED_SDK_ERROR, message)
                adapter.onDisconnectReader()
                return
            }
            // Serial-link failures follow the same fail-then-disconnect pattern, returning early
            // so the final fail is skipped.
            Error.FAIL_TO_START_SERIAL,
            Error.SERIAL_PERMISSION_DENIED -> {
                fail(UNEXPECTED_SDK_ERROR, message)
                adapter.onDisconnectReader()
                return
            }
            else -> UNEXPECTED_SDK_ERROR
        }
        // Only reached by branches that produced a code. These errors are reported without
        // touching the connection.
        fail(errorCode, message)
    }

    override fun onNoAudioDeviceDetected() {
        LOGGER.d("onNoAudioDeviceDetected()")
    }

    override fun onPowerButtonPressed() {
        LOGGER.d("onPowerButtonPressed()")
    }

    override fun onPowerDown() {
        LOGGER.d("onPowerDown()")
    }

    override fun onPrintDataCancelled() {
        LOGGER.d("onPrintDataCancelled()")
    }

    override fun onPrintDataEnd() {
        LOGGER.d("onPrintDataEnd()")
    }

    override fun onRequestClearDisplay() {
        LOGGER.d("onRequestClearDisplay()")
    }

    override fun onRequestDisplayAsterisk(count: Int) {
        LOGGER.d("onRequestDisplayAsterisk($count)")
    }

    override fun onRequestDisplayLEDIndicator(contactlessStatus: ContactlessStatus) {
        LOGGER.d("onRequestDisplayLEDIndicator($contactlessStatus)")
    }

    /**
     * Each reader display request becomes one of three things: a display message for the adapter,
     * a reader event, or a change to swipeReason. Only a non-null message is sent to the adapter
     * as something to show.
     */
    override fun onRequestDisplayText(displayText: DisplayText) {
        LOGGER.d("onRequestDisplayText($displayText)")
        // Used as an expression over an enum without an else, so this when must list every
        // DisplayText constant. A constant added to the library will not compile until it is
        // handled here.
        val message = when (displayText) {
            // An expired application and a card that is not accepted both ask the customer to try
            // another card.
            DisplayText.APPLICATION_EXPIRED,
            DisplayText.NOT_ACCEPTED -> ReaderDisplayMessage.TRY_ANOTHER_CARD
            DisplayText.INSERT_CARD -> ReaderDisplayMessage.INSERT_CARD
            DisplayText.INSERT_OR_SWIPE_CARD -> ReaderDisplayMessage.INSERT_OR_SWIPE_CARD
            DisplayText.USE_MAG_STRIPE -> ReaderDisplayMessage.SWIPE_CARD
            DisplayText.PRESENT_CARD_AGAIN -> ReaderDisplayMessage.RETRY_CARD
            DisplayText.REMOVE_CARD -> ReaderDisplayMessage.REMOVE_CARD
            // No usable EMV application, contact or contactless: a later swipe will cite
            // EMPTY_CANDIDATE_LIST instead of a chip error. The customer is asked to use another
            // read method.
            DisplayText.NO_EMV_APPS,
            DisplayText.CTL_NO_EMV_APPS,
            DisplayText.CTL_APP_NOT_SUPPORTED -> {
                swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            }
            // Also asks for another read method, but leaves swipeReason unchanged, unlike the
            // no-EMV-application cases above.
            DisplayText.NOT_ICC_CARD -> ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            // Reported when more than one contactless card is in the field, so the customer can
            // remove the extra cards.
            DisplayText.MULTIPLE_CARDS_DETECTED -> ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED

            // Card insertion and removal are reported as reader events, not as messages to
            // display, so the when yields null.
            DisplayText.CARD_INSERTED -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                null
            }
            DisplayText.CARD_REMOVED -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_REMOVED)
                null
            }
            // TRY_AGAIN is reported as a CARD_INSERTED reader event and shows nothing.
            DisplayText.TRY_AGAIN -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                null
            }

            // A contactless limit overrun only records EMPTY_CANDIDATE_LIST for a possible
            // fallback swipe and displays nothing.
            DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED -> {
                swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
                null
            }
            // If a subsequent fallback read is attempted, this is the reason cited for it.
            DisplayText.PRESENT_CARD -> {
                // Resets the reason at the start of a new card prompt, so an EMPTY_CANDIDATE_LIST
                // left over from an earlier read is not cited for this one.
                swipeReason = SwipeReason.CHIP_ERROR
                null
            }

            // TODO If these indications need attention, we'll have to handle them separately.
            DisplayText.APPROVED,
            DisplayText.APPROVED_PLEASE_SIGN,
            DisplayText.CALL_YOUR_BANK,
            DisplayText.DECLINED,
            DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE,
            DisplayText.TIMEOUT,
            DisplayText.TRANSACTION_TERMINATED,
                // These other indications don't need attention from us.
            DisplayText.AUTHORISING,
            DisplayText.ENTER_AMOUNT,
            DisplayText.FINAL_CONFIRM,
            DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
            DisplayText.PLEASE_WAIT,
            DisplayText.PROCESSING,
            DisplayText.SELECT_ACCOUNT,
            DisplayText.SHOW_THANK_YOU -> null

            // PIN-related prompts produce no display message from this listener.
            DisplayText.ENTER_PIN,
            DisplayText.INCORRECT_PIN,
            DisplayText.LAST_PIN_TRY,
            DisplayText.PIN_OK,
            DisplayText.PIN_TRY_LIMIT_EXCEEDED -> null
        }

        // Null means the case was handled as an event or state change, or ignored.
        if (message != null) {
            adapter.onRequestDisplayReaderMessage(message)
        }
    }

    override fun onRequestFinalConfirm() {
        LOGGER.d("onRequestFinalConfirm()")
    }

    override fun onRequestKeypadResponse() {
        LOGGER.d("onRequestKeypadResponse()")
    }

    /**
     * Passes the EMV data to the adapter as the collected payment method, then answers the reader
     * at once with a DECLINE TLV. A DECLINED transaction result reported afterwards is treated as
     * a normal end in onReturnTransactionResult, not as a failure.
     */
    override fun onRequestOnlineProcess(emvData: String) {
        LOGGER.d("onRequestOnlineProcess(${redact(emvData)})")
        // Pass back a decline result to the reader.
        adapter.onCollectPaymentMethod(PaymentMethodData.newEmvData(emvData))
        controller.sendOnlineProcessResult(EmvResult.DECLINE.getTlv())
    }

    override fun onRequestPinEntry(pinEntrySource: PinEntrySource) {
        LOGGER.d("onRequestPinEntry($pinEntrySource)")
    }

    override fun onRequestPrintData(index: Int, isReprint: Boolean) {
        LOGGER.d("onRequestPrintData($index, $isReprint)")
    }

    override fun onRequestProduceAudioTone(contactlessStatusTone: ContactlessStatusTone) {
        LOGGER.d("onRequestProduceAudioTone($contactlessStatusTone)")
    }

    /**
     * Always picks index 0, the first application the reader offered. The candidate names are only
     * logged, and a prompt is never shown.
     */
    override fun onRequestSelectApplication(arrayList: ArrayList<String>) {
        LOGGER.d("onRequestSelectApplication(${redact(arrayList)})")
        controller.selectApplication(0)
    }

    override fun onRequestSetAmount() {
        LOGGER.d("onRequestSetAmount()")
    }

    override fun onRequestStartEmv() {
        LOGGER.d("onRequestStartEmv()")
    }

    override fun onRequestTerminalTime() {
        LOGGER.d("onRequestTerminalTime()")
    }

    override fun onReturnAccountSelectionResult(
        accountSelectionResult: AccountSelectionResult,
        index: Int
    ) {
        LOGGER.d("onReturnAccountSelectionResult($accountSelectionResult, $index)")
    }

    override fun onReturnAmount(hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnAmount(${redact(hashtable)})")
    }

    override fun onReturnAmountConfirmResult(isSuccess: Boolean) {
        LOGGER.d("onReturnAmountConfirmResult($isSuccess)")
    }

    override fun onReturnApduResult(success: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnApduResult($success, ${redact(hashtable)})")
    }

    override fun onReturnBarcode(barcode: String) {
        LOGGER.d("onReturnBarcode(${redact(barcode)})")
    }

    override fun onReturnBatchData(tlv: String) {
        LOGGER.d("onReturnBatchData(${redact(tlv)})")
    }

    override fun onReturnCAPKDetail(capk: CAPK) {
        LOGGER.d("onReturnCAPKDetail($capk)")
    }

    override fun onReturnCAPKList(arrayList: List<CAPK>) {
        LOGGER.d("onReturnCAPKList(${redact(arrayList)})")
    }

    override fun onReturnCAPKLocation(string: String) {
        LOGGER.d("onReturnCAPKLocation(${redact(string)})")
    }

    /**
     * The adapter is told that collection was canceled whatever isSuccess says, so a failed cancel
     * is reported the same way as a successful one.
     */
    override fun onReturnCancelCheckCardResult(isSuccess: Boolean) {
        LOGGER.d("onReturnCancelCheckCardResult($isSuccess)")
        adapter.onCancelCollectPaymentMethod()
    }

    /**
     * A successful swipe is forwarded as card data, tagged with the current swipeReason. An
     * unreadable insert, a bad swipe or a magnetic head failure becomes a failure. Every other
     * result is dropped silently.
     */
    override fun onReturnCheckCardResult(
        checkCardResult: CheckCardResult,
        hashtable: Hashtable<String, String>
    ) {
        LOGGER.d("onReturnCheckCardResult($checkCardResult, ${redact(hashtable)})")
        val errorInfo = when (checkCardResult) {
            CheckCardResult.MSR -> {
                // For example, after NO_EMV_APPS sets EMPTY_CANDIDATE_LIST, a swipe arrives here
                // carrying that reason. Otherwise it usually carries CHIP_ERROR, set by
                // PRESENT_CARD. The return exits the whole method, so the failure code below is
                // skipped.
                adapter.onCollectPaymentMethod(PaymentMethodData.newMsrData(hashtable, swipeReason))
                return
            }
            CheckCardResult.NOT_ICC -> Pair(
                CARD_INSERT_NOT_READ,
                "The card presented can not be inserted."
            )
            CheckCardResult.BAD_SWIPE,
            CheckCardResult.MAG_HEAD_FAIL -> Pair(
                CARD_SWIPE_NOT_READ,
                "Failed to read card data via swipe."
            )
            else -> return
        }

        // Only reached for the three failure branches. The when's pair is split into the code and
        // message passed to fail.
        val (errorCode, message) = errorInfo
        fail(errorCode, message)
    }

    override fun onReturnControlLEDResult(boolean: Boolean, result: String) {
        LOGGER.d("onReturnControlLEDResult($boolean, ${redact(result)})")
    }

    /**
     * The device-info table is wrapped whole into ReaderInfo. The log shows only its keys.
     */
    override fun onReturnDeviceInfo(hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnDeviceInfo(${redact(hashtable)})")
        adapter.onReportReaderInfo(ReaderInfo(hashtable))
    }

    override fun onReturnDisableAccountSelectionResult(boolean: Boolean) {
        LOGGER.d("onReturnDisableAccountSelectionResult($boolean)")
    }

    override fun onReturnDisableInputAmountResult(boolean: Boolean) {
        LOGGER.d("onReturnDisableInputAmountResult($boolean)")
    }

    override fun onReturnDisplayPromptResult(displayPromptResult: DisplayPromptResult) {
        LOGGER.d("onReturnDisplayPromptResult($displayPromptResult)")
    }

    override fun onReturnEmvCardDataResult(boolean: Boolean, result: String) {
        LOGGER.d("onReturnEmvCardDataResult($boolean, ${redact(result)})")
    }

    override fun onReturnEmvCardNumber(boolean: Boolean, result: String) {
        LOGGER.d("onReturnEmvCardNumber($boolean, ${redact(result)})")
    }

    override fun onReturnEmvReport(result: String) {
        LOGGER.d("onReturnEmvReport(${redact(result)})")
    }

    override fun onReturnEmvReportList(hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEmvReportList(${redact(hashtable)})")
    }

    override fun onReturnEnableAccountSelectionResult(boolean: Boolean) {
        LOGGER.d("onReturnEnableAccountSelectionResult($boolean)")
    }

    override fun onReturnEnableInputAmountResult(boolean: Boolean) {
        LOGGER.d("onReturnEnableInputAmountResult($boolean)")
    }

    override fun onReturnEncryptDataResult(boolean: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEncryptDataResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnEncryptPinResult(boolean: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEncryptionPinResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnFunctionKey(functionKey: FunctionKey) {
        LOGGER.d("onReturnFunctionKey($functionKey)")
    }

    override fun onReturnInjectSessionKeyResult(boolean: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnInjectSessionKeyResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnNfcDataExchangeResult(boolean: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnNfcDataExchangeResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnNfcDetectCardResult(
        nfcDetectCardResult: NfcDetectCardResult,
        hashtable: Hashtable<String, Any>
    ) {
        LOGGER.d("onReturnNfcDetectCardResult($nfcDetectCardResult, ${redact(hashtable)})")
    }

    override fun onReturnPhoneNumber(phoneEntryResult: PhoneEntryResult, string: String) {
        LOGGER.d("onReturnPhoneNumber($phoneEntryResult, ${redact(string)})")
    }

    override fun onReturnPinEntryResult(
        pinEntryResult: PinEntryResult,
        hashtable: Hashtable<String, String>
    ) {
        LOGGER.d("onReturnPinEntryResult($pinEntryResult, ${redact(hashtable)})")
    }

    override fun onReturnPowerOffIccResult(boolean: Boolean) {
        LOGGER.d("onReturnPowerOffIccResult($boolean)")
    }

    override fun onReturnPowerOnIccResult(
        boolean: Boolean,
        result: String,
        string: String,
        int: Int
    ) {
        LOGGER.d("onReturnPowerOnIccResult($boolean, ${redact(result)}, ${redact(string)}, $int)")
    }

    override fun onReturnPrintResult(printResult: PrintResult) {
        LOGGER.d("onReturnPrintResult($printResult)")
    }

    override fun onReturnReadAIDResult(hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadAIDResult(${redact(hashtable)})")
    }

    override fun onReturnReadGprsSettingsResult(boolean: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadGprsSettingsResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnReadTerminalSettingResult(hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadTerminalSettingsResult(${redact(hashtable)})")
    }

    override fun onReturnReadWiFiSettingsResult(boolean: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadWiFiSettingsResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnRemoveCAPKResult(boolean: Boolean) {
        LOGGER.d("onReturnRemoveCAPKResult($boolean)")
    }

    override fun onReturnReversalData(tlv: String) {
        LOGGER.d("onReturnReversalData(${redact(tlv)})")
    }

    override fun onReturnSetPinPadButtonsResult(boolean: Boolean) {
        LOGGER.d("onReturnSetPinPadButtonsResult($boolean)")
    }

    /**
     * Maps the final transaction result to a failure or to nothing. APPROVED and DECLINED end
     * without any error. For example, ICC_CARD_REMOVED becomes CARD_REMOVED, and TERMINATED
     * becomes PAYMENT_DECLINED_BY_READER.
     */
    override fun onReturnTransactionResult(transactionResult: TransactionResult) {
        LOGGER.d("onReturnTransactionResult($transactionResult)")

        val error = when (transactionResult) {
            // DECLINED is treated as a normal end. It matches the DECLINE result that
            // onRequestOnlineProcess sends back to the reader.
            TransactionResult.APPROVED,
            TransactionResult.DECLINED -> null
            TransactionResult.ICC_CARD_REMOVED ->
                TerminalException(CARD_REMOVED, "Card was removed unexpectedly")
            TransactionResult.TERMINATED ->
                TerminalException(PAYMENT_DECLINED_BY_READER, "Payment was declined by reader")
            // Both timeout variants, including the combined canceled-or-timeout one, become
            // CARD_READ_TIMED_OUT. Only a plain CANCELED result maps to CANCELED.
            TransactionResult.TIMEOUT,
            TransactionResult.CANCELED_OR_TIMEOUT ->
                TerminalException(CARD_READ_TIMED_OUT, "Timeout during card read")
            TransactionResult.CANCELED ->
                TerminalException(CANCELED, "Payment was canceled")
            // Card-side refusals such as a blocked card or an unmatched scheme are reported as
            // declines by the reader, the same as TERMINATED.
            TransactionResult.NOT_ICC,
            TransactionResult.NO_EMV_APPS,
            TransactionResult.CARD_BLOCKED,
            TransactionResult.CARD_SCHEME_NOT_MATCHED ->
                TerminalException(PAYMENT_DECLINED_BY_READER, "Payment was declined by reader")

            // These results are listed one by one but map to the same unexpected error as the else
            // branch below.
            TransactionResult.SELECT_APP_FAIL,
            TransactionResult.CAPK_FAIL,
            TransactionResult.DEVICE_ERROR,
            TransactionResult.CARD_NOT_SUPPORTED,
            TransactionResult.MISSING_MANDATORY_DATA,
            TransactionResult.CONDITION_NOT_SATISFIED,
            TransactionResult.INVALID_ICC_DATA,
            TransactionResult.APPLICATION_BLOCKED ->
                TerminalException(UNEXPECTED_SDK_ERROR, "Unexpected error during payment")

            else -> TerminalException(UNEXPECTED_SDK_ERROR, "Unexpected error during payment")
        }

        // Only failures reach the adapter from here. A null result means nothing is reported for
        // APPROVED or DECLINED.
        if (error != null) {
            adapter.onFailure(error)
        }
    }

    override fun onReturnUpdateAIDResult(hashtable: Hashtable<String, TerminalSettingStatus>) {
        LOGGER.d("onReturnUpdateAIDResult(${redact(hashtable)})")
    }

    override fun onReturnUpdateCAPKResult(boolean: Boolean) {
        LOGGER.d("onReturnUpdateCAPKResult($boolean)")
    }

    override fun onReturnUpdateGprsSettingsResult(boolean: Boolean, hashtable: Hashtable<String, TerminalSettingStatus>) {
        LOGGER.d("onReturnUpdateGprsSettingsResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnUpdateTerminalSettingResult(terminalSettingStatus: TerminalSettingStatus) {
        LOGGER.d("onReturnUpdateTerminalSettingsResult($terminalSettingStatus)")
    }

    override fun onReturnUpdateWiFiSettingsResult(boolean: Boolean, hashtable: Hashtable<String, TerminalSettingStatus>) {
        LOGGER.d("onReturnUpdateWiFiSettingsResult($boolean, ${redact(hashtable)})")
    }

    override fun onReturnVasResult(vasResult: VASResult, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnVasResult($vasResult, ${redact(hashtable)})")
    }

    override fun onSerialConnected() {
        LOGGER.d("onSerialConnected()")
    }

    override fun onSerialDisconnected() {
        LOGGER.d("onSerialDisconnected()")
    }

    override fun onSessionError(sessionError: SessionError, message: String) {
        LOGGER.d("onSessionError($sessionError, ${redact(message)})")
    }

    override fun onSessionInitialized() {
        LOGGER.d("onSessionInitialized()")
    }

    override fun onUsbConnected() {
        LOGGER.d("onUsbConnected()")
    }

    override fun onUsbDisconnected() {
        LOGGER.d("onUsbDisconnected()")
    }

    /**
     * Asks the adapter to prompt for the input methods the reader is waiting for. An unsupported
     * mode is caught and sent to the adapter as a failure, so the exception never escapes into the
     * reader library's callback.
     */
    override fun onWaitingForCard(checkCardMode: CheckCardMode) {
        LOGGER.d("onWaitingForCard($checkCardMode)")

        try {
            val inputOptions = translateCheckCardMode(checkCardMode)
            adapter.onRequestReaderInput(inputOptions)
        } catch (e: TerminalException) {
            adapter.onFailure(e)
        }
    }

    override fun onWaitingReprintOrPrintNext() {
        LOGGER.d("onWaitingReprintOrPrintNext()")
    }

    /**
     * One logger is shared by every instance and used by all the callbacks above.
     */
    companion object {
        private val LOGGER = Log.getLogger(BbposDeviceControllerListener::class.java)
    }
}
