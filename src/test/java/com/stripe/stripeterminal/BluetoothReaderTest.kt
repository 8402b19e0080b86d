/*
 * Tests Terminal with a Bluetooth reader under Robolectric; terminal comes from
 * StandInTerminalTest. One listener object implements all four listener interfaces. It records
 * unexpected disconnects, update progress and discovered readers, and runs onInput when the reader
 * asks for input. connect feeds scan results to the shadow LE scanner and connects. deviceListener
 * walks a chain of private fields by reflection to reach the device controller's listener, so
 * tests can inject Bluetooth and card events. Each Wait is passed as a callback, then read with
 * get or error.
 */
package com.stripe.stripeterminal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardResult
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.ReadReusableCardParameters
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothReaderTest : StandInTerminalTest() {
    /**
     * Gives StandInTerminalTest the same listener object as the terminal listener.
     */
    override val terminalListener: TerminalListener get() = listener
    /**
     * Serial numbers from onUnexpectedReaderDisconnect. The list is copy-on-write because the
     * terminal may call back from its own threads.
     */
    private val unexpected = CopyOnWriteArrayList<String?>()
    private val progress = CopyOnWriteArrayList<Float>()
    /**
     * Volatile because SDK callbacks write these fields while the test thread reads them.
     */
    @Volatile private var discovered: List<Reader> = emptyList()
    /**
     * Runs when the reader requests input. It is a no-op by default; aBadSwipeFailsTheCollect
     * replaces it to feed in a card result.
     */
    @Volatile private var onInput: () -> Unit = {}
    private val listener = object : TerminalListener, ReaderDisplayListener, DiscoveryListener,
        ReaderSoftwareUpdateListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) { unexpected += reader.serialNumber }
        override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {}
        override fun onRequestReaderInput(options: ReaderInputOptions) = onInput()
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) { discovered = readers }
        override fun onReportReaderSoftwareUpdateProgress(progress: Float) { this@BluetoothReaderTest.progress += progress }
    }


    /**
     * The Robolectric shadow of the default adapter's LE scanner, which exposes its registered
     * callbacks and active scans.
     */
    private fun scanner() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    private fun scanCallbacks(): Set<ScanCallback> = scanner().scanCallbacks

    /** Discovers the reader as the BLE scanner would report it, and connects it. */
    private fun connect(): Reader {
        val discovery = Wait<Unit>()
        // Timeout 0 scans with no time limit. Discovery's callback completes only after the
        // connect below, so it is read last.
        terminal.discoverReaders(DiscoveryConfiguration(0, DeviceType.CHIPPER_2X), listener, discovery)
        val deadline = System.currentTimeMillis() + 10_000
        // The scan registers asynchronously, so this waits up to 10 seconds for a callback before
        // checking the scan filter.
        while (scanCallbacks().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The scan looks for the reader's 16-bit service FFA0 in the Bluetooth base UUID.
        assertEquals(ParcelUuid.fromString("0000FFA0-0000-1000-8000-00805F9B34FB"),
            scanner().activeScans.single().scanFilters().single().serviceUuid)
        // The name is the reader's serial number and starts with CHB20, a CHIPPER_2X prefix.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(device).setName("CHB20TEST0001")
        // A device with no name is reported first. The single() in the connect below then shows it
        // was not listed as a reader.
        val nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BC")
        for (found in listOf(nameless, device)) {
            scanCallbacks().single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(found, null, -50, 0L))
        }
        // Connecting ends discovery: its callback completes, and the scan callback is removed.
        val reader = Wait<Reader>().also { terminal.connectReader(discovered.single(), it) }.get()
        discovery.get()
        assertTrue(scanCallbacks().isEmpty())
        return reader
    }

    /**
     * Creates a 1500 usd intent with manual capture, which is why processing leaves it
     * requires_capture.
     */
    private fun createIntent() = Wait<PaymentIntent>().also {
        terminal.createPaymentIntent(PaymentIntentParameters(amount = 1500, currency = "usd", captureMethod = "manual"), it)
    }.get()

    /** The device listener the stand-in reader calls, as Terminal's component wired it. */
    private fun deviceListener() = listOf("session", "adapter", "bbposBluetoothAdapter", "bbDeviceController", "controller", "listener")
        .fold<String, Any>(terminal) { o, name -> o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) }
        as BbposDeviceControllerListener

    @Test
    fun paysReadsACardAndUpdatesWithTheBluetoothReader() {
        val reader = connect()
        assertEquals("CHB20TEST0001", reader.serialNumber)
        // The id is set when the payments API activates the reader during connect.
        assertNotNull(reader.id)
        assertEquals(ConnectionStatus.CONNECTED, terminal.connectionStatus)

        // processPayment takes the intent that collectPaymentMethod returned, which carries the
        // card data just read, not the freshly created one.
        val collected = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(createIntent(), listener, it) }.get()
        val processed = Wait<PaymentIntent>().also { terminal.processPayment(collected, it) }.get()
        assertEquals("requires_capture", processed.status)
        // The charge records contact_emv, the read method of a chip insert.
        assertEquals("contact_emv", processed.charges.single().paymentMethodDetails?.cardPresentDetails?.readMethod)

        val card = Wait<PaymentMethod>().also { terminal.readReusableCard(ReadReusableCardParameters(), listener, it) }.get()
        assertEquals("visa", card.cardDetails?.brand)

        // checkForUpdate answers null when nothing differs. Here a config change is pending, so
        // the result is non-null.
        val update = Wait<ReaderSoftwareUpdate?>().also { terminal.checkForUpdate(it) }.get()!!
        assertTrue(update.hasConfigUpdate())
        Wait<Unit>().also { terminal.installUpdate(update, listener, it) }.get()
        // The last progress report is 1.0 once the install completes.
        assertEquals(1.0f, progress.last())
        // After installing, the reader runs the target versions, so a second check finds nothing
        // to update.
        assertNull(Wait<ReaderSoftwareUpdate?>().also { terminal.checkForUpdate(it) }.get())

        Wait<Unit>().also { terminal.disconnectReader(it) }.get()
        assertEquals(ConnectionStatus.NOT_CONNECTED, terminal.connectionStatus)
        // A requested disconnect is not reported as unexpected.
        assertTrue(unexpected.isEmpty())
    }

    @Test
    fun aLinkDroppedWhileIdleIsAnUnexpectedDisconnect() {
        connect()
        // Dropping the link from the device side while nothing runs reports the reader as
        // unexpectedly disconnected and resets both statuses.
        deviceListener().onBTDisconnected()
        assertEquals(listOf("CHB20TEST0001"), unexpected)
        assertEquals(ConnectionStatus.NOT_CONNECTED, terminal.connectionStatus)
        assertEquals(PaymentStatus.NOT_READY, terminal.paymentStatus)
    }

    @Test
    fun discoveryTimesOut() {
        // With a one-second timeout and no scan results, discovery fails with
        // BLUETOOTH_SCAN_TIMED_OUT and the scan callback is removed.
        val e = Wait<Unit>().also { terminal.discoverReaders(DiscoveryConfiguration(1, DeviceType.CHIPPER_2X), listener, it) }.error()
        assertEquals(TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT, e.errorCode)
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun aBadSwipeFailsTheCollect() {
        connect()
        val device = deviceListener()
        // When the reader asks for input, the device reports a bad swipe with empty card data.
        onInput = { device.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, Hashtable()) }
        val e = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(createIntent(), listener, it) }.error()
        assertEquals(TerminalErrorCode.CARD_SWIPE_NOT_READ, e.errorCode)
        // A failed read returns the payment status to READY, so another collect can start without
        // reconnecting.
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)
    }
}
