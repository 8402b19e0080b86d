package com.stripe.stripeterminal

import android.Manifest
import com.example.checkout_for_stripe.network.ApiClient
import com.example.checkout_for_stripe.network.TokenProvider
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.LogLevel
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    private val server = StandInServer(0)
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : TerminalListener, ReaderDisplayListener, DiscoveryListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) { calls += "unexpectedDisconnect" }
        override fun onConnectionStatusChange(status: ConnectionStatus) { calls += "connection $status" }
        override fun onPaymentStatusChange(status: PaymentStatus) { calls += "payment $status" }
        override fun onReportReaderEvent(event: ReaderEvent) { calls += "event $event" }
        override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) { calls += "display $message" }
        override fun onRequestReaderInput(options: ReaderInputOptions) { calls += "input $options" }
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
            discovered = readers
            calls += "discovered " + readers.map { it.serialNumber }
        }
    }

    @Volatile
    private var discovered: List<Reader> = emptyList()
    private lateinit var terminal: Terminal

    @Before
    fun setUp() {
        server.start()
        System.setProperty("stripe.api.url", server.url())
        System.setProperty("stripe.gator.url", server.url() + "/protojsonservice")
        ApiClient.BASE_URL = server.url()
        ApiClient.ACCOUNT_ID = "acct_test"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        terminal = Terminal.initTerminal(RuntimeEnvironment.getApplication(), LogLevel.VERBOSE, TokenProvider(), listener)
    }

    @After
    fun tearDown() = server.stop()

    private fun connectSimulated(): Reader {
        val discovery = Wait<Unit>()
        terminal.discoverReaders(DiscoveryConfiguration(0, DeviceType.CHIPPER_2X, true), listener, discovery)
        while (discovered.isEmpty()) Thread.sleep(50)
        val reader = Wait<Reader>().also { terminal.connectReader(discovered[0], it) }.get()
        discovery.get()
        return reader
    }

    @Test
    fun paysWithTheSimulatedReader() {
        val reader = connectSimulated()
        assertEquals("CHB20SIMULATOR", reader.serialNumber)
        assertEquals(ConnectionStatus.CONNECTED, terminal.connectionStatus)

        val created = Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 1000, currency = "usd", captureMethod = "manual"), it)
        }.get()
        val collected = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(created, listener, it) }.get()
        val processed = Wait<PaymentIntent>().also { terminal.processPayment(collected, it) }.get()

        assertEquals("requires_capture", processed.status)
        assertEquals(created.id, processed.id)
        assertEquals(1000, processed.charges.single().amount)
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)
        println(calls)
    }
}
