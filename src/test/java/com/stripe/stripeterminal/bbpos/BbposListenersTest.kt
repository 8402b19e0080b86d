/*
 * Drives the device and OTA listener classes against a real BbposBluetoothAdapter whose controller
 * and listener interfaces are dynamic proxies. Each proxy records the name of every method called
 * on it in answered and returns null. A test starts an adapter operation on the pool, waits until
 * answered shows the device call that the operation makes, and then plays listener callbacks by
 * hand. It reads either the operation's outcome or the prompts and events gathered in seen. The
 * expected results are written as tables and compared with a map built over every value of the
 * device library's enums, so a new enum value without a row fails the test.
 */
package com.stripe.stripeterminal.bbpos

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.BBDeviceController.*
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController.OTAResult
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.callable.*
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.model.external.*
import com.stripe.stripeterminal.model.internal.*
import java.lang.reflect.Proxy
import java.util.Hashtable
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The device listeners drive a real adapter over a fake controller: each row runs an operation and plays a callback. */
class BbposListenersTest {
    /**
     * A cached pool lets blocking adapter calls run off the test thread; shutdownNow after each
     * test interrupts any call that is still waiting.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * A blocking queue, so that await can wait with a timeout for a call made on another thread.
     */
    private val answered = LinkedBlockingQueue<String>() // calls made on the fakes
    /**
     * Callbacks can append from pool threads while the test thread clears and reads the list, so a
     * thread-safe list is used.
     */
    private val seen = CopyOnWriteArrayList<String>() // display prompts and terminal events
    /**
     * Unexpected disconnects are recorded as "lost" and reader events as "event X"; the clock
     * always reads 0, so timestamps play no part.
     */
    private val status = TerminalStatusManager(object : TerminalListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) { seen += "lost" }
        override fun onReportReaderEvent(event: ReaderEvent) { seen += "event $event" }
    }, EventFactory(object : Clock { override fun currentTimeMillis() = 0L }))
    /**
     * connectBT posts the connection to the device's own thread, so isConnected may still be false
     * right after this; the update tests poll it before starting.
     */
    private val device = BBDeviceController.getInstance(null, noting(BBDeviceControllerListener::class.java))
        .apply { connectBT(null) }
    private val ota = BBDeviceOTAController.getInstance(null, noting(BBDeviceOTAController.BBDeviceOTAControllerListener::class.java))
        .apply { setOTAServerURL("http://ota.test"); setBBDeviceController(device) }
    private val controller = noting(BbposDeviceController::class.java)
    private val adapter = BbposBluetoothAdapter(controller, ota, status)
    /**
     * The listeners receive their adapter and controller through fields set after construction.
     */
    private val listener = BbposDeviceControllerListener().also { it.adapter = adapter; it.controller = controller }
    private val otaListener = BbposDeviceOtaControllerListener().also { it.adapter = adapter }
    private val display = object : ReaderDisplayListener {
        override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) { seen += "$message" }
        override fun onRequestReaderInput(options: ReaderInputOptions) { seen += "$options" }
    }

    /**
     * Because every call returns null, a method with a primitive return type would throw
     * NullPointerException when called through one of these proxies.
     */
    private fun <T> noting(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answered += method.name; null })

    @After
    fun tearDown() { pool.shutdownNow() }

    /** Rows of "outcome: KEY KEY ...", read as a map from each key to its outcome. */
    private fun table(rows: String) = rows.trim().lines().flatMap { row ->
        row.substringAfter(':').trim().split(' ').map { it to row.substringBefore(':').trim() }
    }.toMap()

    /**
     * Waits at most 5 s, and a timeout propagates and fails the test. A returned value is passed
     * back as it is, while a failure becomes the name of its TerminalException's code; any other
     * cause fails the cast.
     */
    private fun outcome(result: Future<*>): Any? =
        try { result.get(5, SECONDS) } catch (e: ExecutionException) { (e.cause as TerminalException).errorCode.name }

    private fun await(name: String) {
        // Discards earlier calls until the named one arrives; if nothing arrives within 5 s, poll
        // gives null and !! fails the test.
        while (answered.poll(5, SECONDS)!! != name) Unit
    }

    /** Collects while the reader plays [during]; a card offered afterwards wins if nothing failed. */
    private fun collect(during: () -> Unit): Any? {
        val result = pool.submit(Callable { adapter.collectPaymentMethod(PaymentIntent("pi_1", 100), display) })
        await("startEmv")
        during()
        adapter.onCollectPaymentMethod(CARD)
        // The comparison is by identity, so a different PaymentMethodData returned by the read, as
        // in the swipe test, is kept rather than turned into "card".
        return outcome(result).takeUnless { it === CARD } ?: "card"
    }

    @Test
    fun errorsMapToCodesAndLinkFailuresDisconnect() {
        // Marking the reader connected again before each error lets every row show its own "lost",
        // and clearing seen keeps events from leaking between rows; a value such as
        // "NOT_CONNECTED_TO_READER lost" means the read failed with that code and the
        // unexpected-disconnect callback fired.
        val actual = Error.values().associate { error ->
            status.connected(Reader(null, null, DeviceType.CHIPPER_2X, null))
            seen.clear()
            error.name to (listOf(collect { listener.onError(error, "m") }) + seen).joinToString(" ")
        }
        // Table keys split on single spaces and a later duplicate key would replace an earlier
        // one. Link failures (an uninitialised link, Bluetooth, audio, USB and serial) are
        // expected to disconnect, while busy and communication errors are not.
        assertEquals(table("""
        BLUETOOTH_PERMISSION_DENIED: BLUETOOTH_PERMISSION_DENIED
        LOCATION_SERVICES_DISABLED: BLUETOOTH_LOCATION_PERMISSION_DENIED
        NOT_CONNECTED_TO_READER lost: COMM_LINK_UNINITIALIZED
        READER_BUSY: DEVICE_BUSY
        READER_COMMUNICATION_ERROR: COMM_ERROR CRC_ERROR TIMEOUT
        BLUETOOTH_ERROR lost: FAIL_TO_START_BT BTV4_NOT_SUPPORTED
        UNEXPECTED_SDK_ERROR lost: AUDIO_PERMISSION_DENIED FAIL_TO_START_AUDIO VOLUME_WARNING_NOT_ACCEPTED USB_DEVICE_NOT_FOUND
        UNEXPECTED_SDK_ERROR lost: USB_DEVICE_PERMISSION_DENIED USB_NOT_SUPPORTED FAIL_TO_START_SERIAL SERIAL_PERMISSION_DENIED
        """), actual)
    }

    @Test
    fun transactionResultsMapToCodes() {
        // APPROVED and DECLINED do not fail the read, so the card offered afterwards wins and the
        // row reads "card".
        val actual = TransactionResult.values().associate { it.name to collect { listener.onReturnTransactionResult(it) } }
        assertEquals(table("""
        card: APPROVED DECLINED
        CARD_REMOVED: ICC_CARD_REMOVED
        CARD_READ_TIMED_OUT: TIMEOUT CANCELED_OR_TIMEOUT
        CANCELED: CANCELED
        PAYMENT_DECLINED_BY_READER: TERMINATED NOT_ICC NO_EMV_APPS CARD_BLOCKED CARD_SCHEME_NOT_MATCHED
        UNEXPECTED_SDK_ERROR: SELECT_APP_FAIL CAPK_FAIL DEVICE_ERROR CARD_NOT_SUPPORTED MISSING_MANDATORY_DATA
        UNEXPECTED_SDK_ERROR: CONDITION_NOT_SATISFIED INVALID_ICC_DATA APPLICATION_BLOCKED
        """), actual)
    }

    @Test
    fun checkCardResultsFailOrCompleteWithTheSwipeReasonInEffect() {
        val track = Hashtable(mapOf("serviceCode" to "201", "encTrack2" to "t2", "ksn" to "k"))
        val actual = CheckCardResult.values().associate { result ->
            listener.swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
            result.name to collect { listener.onReturnCheckCardResult(result, track) }.let {
                // The MSR row returns its own PaymentMethodData, summarised here as read method,
                // track 2, KSN and swipe reason.
                if (it is PaymentMethodData) "${it.readMethod}/${it.track2}/${it.ksn}/${it.swipeReason}" else it
            }
        }
        assertEquals(table("""
        MAGNETIC_STRIPE_FALLBACK/t2/k/EMPTY_CANDIDATE_LIST: MSR
        CARD_INSERT_NOT_READ: NOT_ICC
        CARD_SWIPE_NOT_READ: BAD_SWIPE MAG_HEAD_FAIL
        """), actual)
    }

    @Test
    fun displayTextsAndCardModesReachTheDisplay() {
        val shown = mutableMapOf<String, String>()
        val outcome = collect {
            for (text in DisplayText.values()) {
                seen.clear()
                // Played from both swipe reasons: a text that sets the reason shows "reason=X".
                val after = SwipeReason.values().map { listener.swipeReason = it; listener.onRequestDisplayText(text); listener.swipeReason }
                // distinct merges the prompt that each of the two plays adds.
                shown[text.name] = (seen.distinct() + listOfNotNull(after.distinct().singleOrNull()?.let { "reason=$it" })).joinToString(" ")
            }
            for (mode in CheckCardMode.values()) {
                seen.clear()
                // The input options reach the display listener as text, so SWIPE_OR_INSERT is
                // expected to show "SWIPE / INSERT".
                listener.onWaitingForCard(mode)
                shown[mode.name] = seen.joinToString()
            }
        }
        assertEquals("UNEXPECTED_SDK_ERROR", outcome) // the modes with no input options fail the read
        val expected = table("""
        TRY_ANOTHER_CARD: APPLICATION_EXPIRED NOT_ACCEPTED
        INSERT_CARD: INSERT_CARD
        INSERT_OR_SWIPE_CARD: INSERT_OR_SWIPE_CARD
        SWIPE_CARD: USE_MAG_STRIPE
        RETRY_CARD: PRESENT_CARD_AGAIN
        REMOVE_CARD: REMOVE_CARD
        TRY_ANOTHER_READ_METHOD reason=EMPTY_CANDIDATE_LIST: NO_EMV_APPS CTL_NO_EMV_APPS CTL_APP_NOT_SUPPORTED
        TRY_ANOTHER_READ_METHOD: NOT_ICC_CARD
        MULTIPLE_CONTACTLESS_CARDS_DETECTED: MULTIPLE_CARDS_DETECTED
        event CARD_INSERTED: CARD_INSERTED TRY_AGAIN
        event CARD_REMOVED: CARD_REMOVED
        reason=EMPTY_CANDIDATE_LIST: CTL_TRANSACTION_LIMIT_EXCEEDED
        reason=CHIP_ERROR: PRESENT_CARD
        SWIPE / INSERT: SWIPE_OR_INSERT
        SWIPE / TAP: SWIPE_OR_TAP
        SWIPE / INSERT / TAP: SWIPE_OR_INSERT_OR_TAP
        INSERT / TAP: INSERT_OR_TAP
        SWIPE: SWIPE
        INSERT: INSERT
        TAP: TAP
        """)
        // Texts and modes with no row, such as APPROVED or MANUAL_PAN_ENTRY, must show nothing at
        // all.
        assertEquals(shown.keys.associateWith { expected[it] ?: "" }, shown)
    }

    @Test
    fun targetVersionResultsMapToAnUpdateOrACode() {
        while (!device.isConnected) Thread.sleep(5)
        val info = mapOf("firmwareVersion" to "1.0", "terminalSettingVersion" to "cfg1", "emvKsn" to "FFFF0000")
        // The installed firmware is 1.0 and the config is cfg1. For SUCCESS, the expected version
        // 2.0-cfg1-FFFF0 joins the target firmware 2.0, this config and the first five characters
        // of emvKsn.
        status.connected(Reader(null, null, DeviceType.CHIPPER_2X, ReaderInfo(Hashtable(info))))
        val actual = OTAResult.values().associate { result ->
            val update = pool.submit(Callable { adapter.checkForUpdate() })
            await("onReturnTargetVersionResult") // the stand-in's own answer: the check is under way
            otaListener.onReturnTargetVersionResult(result, Hashtable(mapOf("firmwareVersion" to "2.0")))
            // An update, or null when none is needed, is reduced to its version or "none";
            // failures arrive as code names.
            result.name to outcome(update).let { if (it is ReaderSoftwareUpdate?) it?.version ?: "none" else it }
        }
        assertEquals(table("""
        READER_SOFTWARE_UPDATE_FAILED_READER_ERROR: DEVICE_COMM_ERROR
        READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR: SERVER_COMM_ERROR
        READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED: STOPPED
        READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW: BATTERY_LOW_ERROR
        none: NO_UPDATE_REQUIRED
        2.0-cfg1-FFFF0: SUCCESS
        READER_SOFTWARE_UPDATE_FAILED: SETUP_ERROR INCOMPATIBLE_FIRMWARE_HEX INCOMPATIBLE_CONFIG_HEX FAILED
        """), actual)
    }

    @Test
    fun installProgressIsScaledOverAllSteps() {
        while (!device.isConnected) Thread.sleep(5)
        val reported = CopyOnWriteArrayList<Float>()
        // With all three flags set, progress is reported as (steps done + percent / 100) / 3. The
        // first 50% gives 0.5/3, 50% after key injection gives 1.5/3 = 0.5, and 100% after the
        // config step gives 1; the step results themselves report nothing.
        val update = ReaderSoftwareUpdate(true, true, true, ReaderSoftwareUpdate.UpdateTimeEstimate.FIVE_TO_FIFTEEN_MINUTES, "v")
        val done = pool.submit(Callable {
        adapter.installUpdate(update, object : ReaderSoftwareUpdateListener {
                override fun onReportReaderSoftwareUpdateProgress(progress: Float) { reported += progress }
            })
        })
        await("onReturnOTAProgress") // the first step (key injection) is under way
        otaListener.onReturnOTAProgress(50.0)
        otaListener.onReturnRemoteKeyInjectionResult(OTAResult.SUCCESS, "")
        otaListener.onReturnOTAProgress(50.0)
        otaListener.onReturnRemoteConfigUpdateResult(OTAResult.FAILED, "") // counted as done all the same
        otaListener.onReturnOTAProgress(100.0)
        otaListener.onReturnRemoteFirmwareUpdateResult(OTAResult.SUCCESS, "")
        // The install returns Unit once the firmware result arrives, even though the config step
        // failed.
        assertEquals(Unit, outcome(done))
        assertEquals(listOf(0.5f / 3, 0.5f, 1f), reported)
    }

    /**
     * collect compares read results with this object by identity.
     */
    private companion object { val CARD = PaymentMethodData.newEmvData("tlv") }
}
