/*
 * Exercises the public Terminal against the StandInServer with a simulated reader. It covers
 * payment, intent retrieval and cancellation, reusable card reads, software updates, declines,
 * session expiry, cleared credentials, missing location permission and telemetry storage. One
 * listener records every terminal, display, input and discovery callback as a string in calls, and
 * tests assert which of those strings appear. Most tests connect through connectSimulated; the
 * last instead builds ApiRequestFactory and the terminal's ApiClient directly to exercise payment
 * method detachment. Terminal calls are made one at a time, each blocked on its own Wait.
 */
package com.stripe.stripeterminal

import android.Manifest
import com.example.checkout_for_stripe.network.ApiClient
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
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.LOCATION_SERVICES_DISABLED
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.PAYMENT_DECLINED_BY_STRIPE_API
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.SESSION_EXPIRED
import com.stripe.stripeterminal.api.ApiRequestFactory
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import com.stripe.stripeterminal.model.internal.Clock
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.storage.TerminalDatabase
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalTest : StandInTerminalTest() {
    override val terminalListener: TerminalListener get() = listener
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : TerminalListener, ReaderDisplayListener, DiscoveryListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) { calls += "unexpectedDisconnect" }
        override fun onConnectionStatusChange(status: ConnectionStatus) { calls += "connection $status" }
        override fun onPaymentStatusChange(status: PaymentStatus) { calls += "payment $status" }
        override fun onReportReaderEvent(event: ReaderEvent) { calls += "event $event" }
        override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) { calls += "display $message" }
        override fun onRequestReaderInput(options: ReaderInputOptions) { calls += "input $options" }
        // Records the serial numbers from each update and keeps the latest list for
        // connectSimulated to poll.
        override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
            discovered = readers
            calls += "discovered " + readers.map { it.serialNumber }
        }
    }

    /**
     * Volatile because the discovery callback writes it while connectSimulated polls it from the
     * test thread.
     */
    @Volatile
    private var discovered: List<Reader> = emptyList()


    /**
     * The third DiscoveryConfiguration argument asks for simulated readers. The loop polls every
     * 50 ms with no time limit and connects to the first reader found. Only after connecting does
     * it wait for the discovery call's own callback.
     */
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
        // The strings come from the listener's formatting, so the input prompt, for example, must
        // render as INSERT / SWIPE / TAP.
        assertTrue(calls.containsAll(listOf("payment WAITING_FOR_INPUT", "input INSERT / SWIPE / TAP", "display REMOVE_CARD")))

        // After setTerminalListener, the disconnect's status change must reach the new listener
        // exactly once, as NOT_CONNECTED.
        val second = mutableListOf<String>()
        terminal.setTerminalListener(object : TerminalListener {
            override fun onUnexpectedReaderDisconnect(reader: Reader) = Unit
            override fun onConnectionStatusChange(status: ConnectionStatus) { second += "connection $status" }
        })
        Wait<Unit>().also { terminal.disconnectReader(it) }.get()
        assertEquals(listOf("connection NOT_CONNECTED"), second)
        assertNull(terminal.connectedReader)
    }

    @Test
    fun retrievesAndCancelsAnIntent() {
        connectSimulated()
        val created = Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 700, currency = "eur"), it)
        }.get()
        // Retrieval goes by the client secret of the created intent.
        val retrieved = Wait<PaymentIntent>().also { terminal.retrievePaymentIntent(created.clientSecret!!, it) }.get()
        assertEquals(created.id, retrieved.id)
        assertEquals(700, retrieved.amount)
        val canceled = Wait<PaymentIntent>().also { terminal.cancelPaymentIntent(retrieved, it) }.get()
        assertEquals("canceled", canceled.status)
        // The server's own copy of the intent must also be canceled, not just the returned object.
        assertEquals("canceled", server.paymentIntent(created.id)!!.get("status").asString)
    }

    @Test
    fun readsAReusableCard() {
        connectSimulated()
        val method = Wait<PaymentMethod>().also {
            terminal.readReusableCard(ReadReusableCardParameters(customer = "cus_1"), listener, it)
        }.get()
        assertEquals("cus_1", method.customer)
        // A reusable card read prompts without the tap option seen in the payment test.
        assertTrue(calls.contains("input INSERT / SWIPE"))
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)
    }

    @Test
    fun updatesTheSimulatedReader() {
        connectSimulated()
        val update = Wait<ReaderSoftwareUpdate?>().also { terminal.checkForUpdate(it) }.get()!!
        // The simulated reader offers a config-only update with this version.
        assertEquals("1.00.03.32-SZZZ_Generic_v37-30000", update.version)
        assertTrue(update.hasConfigUpdate() && !update.hasFirmwareUpdate() && !update.hasKeyUpdate())
        val progressList = CopyOnWriteArrayList<Float>()
        val installed = Wait<Unit>()
        terminal.installUpdate(update, object : ReaderSoftwareUpdateListener {
            override fun onReportReaderSoftwareUpdateProgress(progress: Float) { progress.let { progressList += it } }
        }, installed)
        installed.get()
        // Progress must run from 0 to 1; values in between are not checked.
        assertEquals(0f, progressList.first())
        assertEquals(1f, progressList.last())
    }

    @Test
    fun declinesAndExpiresSessions() {
        connectSimulated()
        val declined = Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 1005, currency = "usd"), it)
        }.get()
        val collected = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(declined, listener, it) }.get()
        // The decline arrives as PAYMENT_DECLINED_BY_STRIPE_API, carrying card_declined as the API
        // error code.
        val error = Wait<PaymentIntent>().also { terminal.processPayment(collected, it) }.error()
        assertEquals(PAYMENT_DECLINED_BY_STRIPE_API, error.errorCode)
        assertEquals("card_declined", error.error!!.code)
        val deadline = System.currentTimeMillis() + 5_000 // the flow ends just after the failure callback
        // Polls for up to 5 s for the status to return to READY, then asserts it.
        while (terminal.paymentStatus != PaymentStatus.READY && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(PaymentStatus.READY, terminal.paymentStatus)

        // Once the server drops its sessions, the next request fails with SESSION_EXPIRED and
        // leaves the Terminal disconnected. A further request then fails with the no-token
        // message.
        server.forgetSessions()
        val expired = Wait<PaymentIntent>().also { terminal.retrievePaymentIntent(declined.clientSecret!!, it) }.error()
        assertEquals(SESSION_EXPIRED, expired.errorCode)
        assertEquals(ConnectionStatus.NOT_CONNECTED, terminal.connectionStatus)
        val noToken = Wait<PaymentIntent>().also { terminal.retrievePaymentIntent(declined.clientSecret!!, it) }.error()
        assertEquals("No session token available.", noToken.errorMessage)
    }

    @Test
    fun clearsCredentialsAndRefusesCollectWithoutLocation() {
        connectSimulated()
        // Clearing credentials keeps the reader connected, but the next API call fails with
        // SESSION_EXPIRED.
        terminal.clearCachedCredentials()
        assertEquals(ConnectionStatus.CONNECTED, terminal.connectionStatus)
        val error = Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 100, currency = "usd"), it)
        }.error()
        assertEquals(SESSION_EXPIRED, error.errorCode)

        // With fine location denied, collecting is refused with LOCATION_SERVICES_DISABLED and the
        // payment status ends at NOT_READY.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = PaymentIntent(id = "pi_1", amount = 100)
        val refused = Wait<PaymentIntent>().also { terminal.collectPaymentMethod(intent, listener, it) }.error()
        assertEquals(LOCATION_SERVICES_DISABLED, refused.errorCode)
        assertEquals(PaymentStatus.NOT_READY, terminal.paymentStatus)
    }

    @Test
    fun keepsTelemetryUntilTheServiceAnswers() {
        val start = System.currentTimeMillis()
        // Binds a free port and closes it at once, so telemetry goes to a port where nothing
        // listens and every upload fails.
        System.setProperty("stripe.gator.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/protojsonservice")
        connectSimulated()
        Wait<PaymentIntent>().also {
            terminal.createPaymentIntent(PaymentIntentParameters(amount = 300, currency = "usd"), it)
        }.get()
        val database = TerminalDatabase.open(RuntimeEnvironment.getApplication())
        // Returns the pair (stored traces, stored events).
        val stored = { // Room refuses the main thread
            CompletableFuture.supplyAsync { database.traceDao().getAll().size to database.eventDao().getAll().size }.get()
        }
        // Sleeps until 11 s after the test began, then expects both traces and events still
        // stored, as no upload could succeed.
        Thread.sleep(start + 11_000 - System.currentTimeMillis())
        assertTrue(stored().let { it.first > 0 && it.second > 0 })

        System.setProperty("stripe.gator.url", server.url() + "/protojsonservice")
        // Once the URL points back at the server, waits with no time limit until both tables are
        // empty. It then checks that the server received traces for the three operations and a
        // CONNECTED event, and that no log points remain.
        while (stored() != 0 to 0) Thread.sleep(200)
        val methods = server.traces().map { it.getAsJsonObject("trace").get("method").asString }
        assertTrue(methods.containsAll(listOf("discoverReaders", "connectReader", "createPaymentIntent")))
        assertTrue(server.events().any { it.getAsJsonObject("event").get("event").asString == "CONNECTED" })
        assertTrue(CompletableFuture.supplyAsync { database.logPointDao().getAll() }.get().isEmpty())
    }

    /**
     * Uses the request factory and the terminal's ApiClient directly; the unqualified ApiClient is
     * the plug-in's, used here only for a connection token.
     */
    @Test
    fun detachesAPaymentMethod() {
        val app = RuntimeEnvironment.getApplication()
        val tokens = SessionTokenManager()
        val clock = object : Clock { override fun currentTimeMillis() = 0L }
        val factory = ApiRequestFactory(
            ApplicationInformation.create(app), LocationHandler(app), tokens, TerminalStatusManager(listener, EventFactory(clock))
        )
        val api = com.stripe.stripeterminal.api.ApiClient(server.url(), OkHttpClient())
        val reader = Reader(null, null, DeviceType.CHIPPER_2X, null, true)
        // Activating the reader with a fresh connection token yields the session token, which is
        // stored in the token manager the factory was built with.
        tokens.stripeSessionToken = api.activateReader(factory.activateReader(reader, ApiClient.createConnectionToken())).stripeSessionToken
        val method = api.createCardPaymentMethod(
            factory.createPaymentMethod(ReadReusableCardParameters(customer = "cus_9"), PaymentMethodData.newEmvData("5F2403301231"))
        )
        val detached = api.detachPaymentMethod(factory.detachPaymentMethod(method))
        assertEquals(method.id, detached.id)
        assertEquals("cus_9", method.customer)
        // Detaching keeps the id and clears the customer, while the object returned at creation
        // still holds cus_9.
        assertNull(detached.customer)
    }
}
