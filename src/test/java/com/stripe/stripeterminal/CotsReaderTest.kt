/*
 * Drives a Terminal built by StandInTerminalTest through a COTS_DEVICE discovery and connection,
 * then checks one full manual-capture payment and that card reading and software updates are
 * refused. One listener object is used in several roles: it is the Terminal listener and also the
 * display, discovery and update listener passed to each call. Its only side effect is completing
 * the discovered future. Every Terminal call gets a fresh Wait, and the test blocks on it before
 * the next call, so the operations run strictly one after another.
 */
package com.stripe.stripeterminal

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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CotsReaderTest : StandInTerminalTest() {
    override val terminalListener: TerminalListener get() = listener
    private val discovered = CompletableFuture<List<Reader>>()
    private val listener = object : TerminalListener, ReaderDisplayListener, DiscoveryListener,
        ReaderSoftwareUpdateListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) {}
        override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) {}
        override fun onRequestReaderInput(options: ReaderInputOptions) {}
        // Only the first list completes the future; later discovery updates are ignored.
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) { discovered.complete(readers) }
        override fun onReportReaderSoftwareUpdateProgress(progress: Float) {}
    }


    /**
     * Waits up to 10 s for the first update, and single() fails unless that update holds exactly
     * one reader. The discovery Wait is read only after connectReader answers, so the test relies
     * on discovery answering once the reader is connected.
     */
    private fun connectPhone(): Reader {
        val discovery = Wait<Unit>()
        terminal.discoverReaders(DiscoveryConfiguration(0, DeviceType.COTS_DEVICE), listener, discovery)
        val phone = discovered.get(10, TimeUnit.SECONDS).single()
        val reader = Wait<Reader>().also { terminal.connectReader(phone, it) }.get()
        discovery.get()
        return reader
    }

    @Test
    fun paysWithThePhone() {
        val reader = connectPhone()
        assertEquals(DeviceType.COTS_DEVICE, reader.deviceType)
        assertNotNull(reader.id)
        assertEquals(ConnectionStatus.CONNECTED, terminal.connectionStatus)
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)

        val created = Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 2500, currency = "usd", captureMethod = "manual"), it)
        }.get()
        val collected = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(created, listener, it) }.get()
        val processed = Wait<PaymentIntent>().also { terminal.processPayment(collected, it) }.get()

        // Manual capture leaves the intent at requires_capture, with one charge of the full 2500
        // read contactless, and the payment status back at READY.
        assertEquals("requires_capture", processed.status)
        val charge = processed.charges.single()
        assertEquals(2500, charge.amount)
        assertEquals("contactless_emv", charge.paymentMethodDetails?.cardPresentDetails?.readMethod)
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)
    }

    @Test
    fun readingACardAndUpdatingAreUnsupported() {
        connectPhone()
        val update = ReaderSoftwareUpdate(true, false, false, ReaderSoftwareUpdate.UpdateTimeEstimate.LESS_THAN_ONE_MINUTE, "v")
        val errors = listOf(
            Wait<PaymentMethod>().also { terminal.readReusableCard(ReadReusableCardParameters(), listener, it) }.error(),
            Wait<ReaderSoftwareUpdate?>().also { terminal.checkForUpdate(it) }.error(),
            Wait<Unit>().also { terminal.installUpdate(update, listener, it) }.error()
        )
        // Each of the three calls must fail with UNSUPPORTED_OPERATION and leave the payment
        // status at READY. The update is built locally rather than taken from checkForUpdate, so
        // installUpdate is refused on its own.
        assertEquals(List(3) { TerminalErrorCode.UNSUPPORTED_OPERATION }, errors.map { it.errorCode })
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)
    }
}
