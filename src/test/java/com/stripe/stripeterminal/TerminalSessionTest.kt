/*
 * Builds a TerminalSession by hand so each test controls everything beneath it. The adapter is an
 * Adapter subclass that logs its calls, HTTP goes through an OkHttpClient whose interceptor
 * answers every request from the replies map, and a TerminalStatusManager's listener logs payment
 * statuses. rec() turns callbacks into log lines and counts down a per-name latch, await() and
 * until() block on those, and every assertion compares the order of lines in the shared log. The
 * gate and the disconnect hook let a test hold an operation or the HTTP layer mid-flight, so it
 * can queue or cancel others behind it.
 */
package com.stripe.stripeterminal

import android.Manifest
import com.stripe.stripeterminal.adapter.Adapter
import com.stripe.stripeterminal.api.ApiClient
import com.stripe.stripeterminal.api.ApiRequestFactory
import com.stripe.stripeterminal.callable.*
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.model.external.*
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate.UpdateTimeEstimate.LESS_THAN_ONE_MINUTE
import com.stripe.stripeterminal.model.internal.*
import java.lang.reflect.Proxy
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Queue and cancel rules over a fake adapter and a fake payments API; one log holds calls, requests, statuses, answers. */
@RunWith(RobolectricTestRunner::class)
class TerminalSessionTest {
    /**
     * Thread-safe list: callbacks, the interceptor and the adapter may append from other threads
     * while the test thread reads and asserts on it.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Keyed by encoded URL path; a path with no entry gets status 200 with body {}.
     */
    private val replies = mutableMapOf<String, Pair<Int, String>>()
    /**
     * A count of zero lets requests through at once; a test swaps in a count of one to hold the
     * interceptor until it counts down. The field is volatile so the interceptor sees the swap.
     */
    @Volatile private var apiGate = CountDownLatch(0)
    /**
     * Runs inside the adapter's disconnectReader after its log line, so tests can block there or
     * throw from it.
     */
    @Volatile private var onDisconnect: () -> Unit = {}
    /**
     * The listener proxy logs only calls whose first argument is a PaymentStatus, such as
     * WAITING_FOR_INPUT, and the clock always reads 0.
     */
    private val status = TerminalStatusManager(proxy { args -> if (args?.get(0) is PaymentStatus) log += "${args[0]}" },
        EventFactory(object : Clock { override fun currentTimeMillis() = 0L }))
    /**
     * Both tokens start set so requests can be built; the expiry test checks that both end up
     * null.
     */
    private val tokens = SessionTokenManager().apply { stripeSessionToken = "sess"; rpcSessionToken = "rpc" }
    private val reader = Reader(null, null, DeviceType.CHIPPER_2X, null)
    /**
     * Only discover, cancelDiscover, disconnect, cancelCollect, check, install and card reads
     * leave a log line; connectReader hands back its argument unchanged.
     */
    private val adapter = object : Adapter() {
        override fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener) { log += "discover" }
        override fun cancelDiscoverReaders(cancelSilently: Boolean) { log += "cancelDiscover" }
        override fun connectReader(reader: Reader) = reader
        override fun disconnectReader() { log += "disconnect"; onDisconnect() }
        override fun collectPaymentMethod(paymentIntent: PaymentIntent, listener: ReaderDisplayListener) = card()
        override fun readReusableCard(listener: ReaderDisplayListener) = card()
        override fun cancelCollectPaymentMethod() { log += "cancelCollect" }
        override fun checkForUpdate(): ReaderSoftwareUpdate? = null.also { log += "check" }
        override fun installUpdate(update: ReaderSoftwareUpdate, listener: ReaderSoftwareUpdateListener) { log += "install" }
        private fun card() = PaymentMethodData.newEmvData("tlv").also { log += "read card" }
    }
    /**
     * Logs the request before waiting at the gate, so a test can see it in flight while it is
     * held. The wait at the gate is bounded at 10 s.
     */
    private val api = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        log += "${request.method} ${request.url.encodedPath}"
        apiGate.await(10, SECONDS)
        val (code, body) = replies[request.url.encodedPath] ?: (200 to "{}")
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("").body(body.toResponseBody()).build()
    }.build()
    private lateinit var session: TerminalSession

    /**
     * One latch per callback name, made by whichever of rec() or await() asks first, so waiting
     * works whether it starts before or after the answer.
     */
    private val answers = ConcurrentHashMap<String, CountDownLatch>()

    /**
     * Every method of the proxy runs call with the arguments and returns null.
     */
    private inline fun <reified T> proxy(crossinline call: (Array<Any?>?) -> Unit = {}): T =
        T::class.java.cast(Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, args -> call(args); null })

    /** A callback noting its answer in the log as "<name> ok [payment method id]" or "<name> <error code>". */
    private inline fun <reified T> rec(name: String): T = proxy { args ->
        log += "$name " + when (val x = args?.firstOrNull()) {
            is TerminalException -> x.errorCode.name
            is PaymentMethod -> "ok ${x.id}"
            else -> "ok"
        }
        // Counted down after the log line is added, so a test woken by await already sees that
        // line.
        latch(name).countDown()
    }

    private fun latch(name: String) = answers.getOrPut(name) { CountDownLatch(1) }

    private fun await(name: String) = assertTrue("$name never answered: $log", latch(name).await(10, SECONDS))

    /**
     * Polls every 5 ms up to 2000 times, about 10 s, then fails with the log.
     */
    private fun until(condition: () -> Boolean) {
        repeat(2000) { if (condition()) return; Thread.sleep(5) }
        throw AssertionError("timed out: $log")
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val appInfo = ApplicationInformation("app", "1", "uuid", "dev", "model", "14")
        // ConnectionTokenManager gets a proxy whose methods do nothing, and the same status
        // manager is shared by the request factory and the session.
        session = TerminalSession(adapter, ApiClient("http://api.test", api), ApiRequestFactory(appInfo, LocationHandler(app), tokens, status),
            LocationServicesValidator(app), status, ConnectionTokenManager(proxy()), tokens)
    }

    @Test
    fun anOperationLeftUnfinishedFailsWhenTheNextStarts() {
        // A RuntimeException escapes the first run, so that operation never reaches a callback.
        onDisconnect = { if (log.count { it == "disconnect" } == 1) throw IllegalStateException("lost") }
        session.disconnectReader(rec("first"))
        session.disconnectReader(rec("second"))
        await("second")
        session.disconnectReader(rec("third"))
        await("third")
        // The first callback hears UNEXPECTED_SDK_ERROR only after the first disconnect line and
        // before the second, that is, when the second operation starts. The third operation shows
        // the session keeps running afterwards.
        assertEquals(listOf("disconnect", "first UNEXPECTED_SDK_ERROR", "disconnect", "second ok", "disconnect", "third ok"), log)
    }

    @Test
    fun cancelBeforeRunSucceedsAndSkipsTheWork() {
        // hold keeps the busy disconnect inside the adapter, so the five operations below stay
        // queued behind it.
        val hold = CountDownLatch(1)
        onDisconnect = { hold.await(10, SECONDS) }
        session.disconnectReader(rec("busy"))
        until { "disconnect" in log }
        val check = session.checkForUpdate(rec("check"))
        val install = session.installUpdate(ReaderSoftwareUpdate(true, false, false, LESS_THAN_ONE_MINUTE, "v2"), proxy(), rec("install"))
        val collect = session.collectPaymentMethod(PaymentIntent("pi_1", 100), proxy(), rec("collect"))
        val discover = session.discoverReaders(DiscoveryConfiguration(), proxy(), rec("discover"))
        val read = session.readReusableCard(ReadReusableCardParameters(), proxy(), rec("read"))
        // Each cancel is answered at once, in call order, before the busy operation finishes, as
        // log.take(7) shows.
        check.cancel(rec("cancel check"))
        install.cancel(rec("cancel install"))
        collect.cancel(rec("cancel collect"))
        discover.cancel(rec("cancel discover"))
        read.cancel(rec("cancel read"))
        onDisconnect = {}
        hold.countDown()
        // Queued after everything else, so once it answers the canceled operations have had their
        // turn.
        session.disconnectReader(rec("after"))
        await("after")
        assertEquals(listOf("disconnect", "cancel check ok", "cancel install ok", "cancel collect ok", "cancel discover ok",
            "cancel read ok", "busy ok"), log.take(7))
        assertTrue(log.toString(), log.none { it in setOf("check", "install", "check ok", "install ok", "discover", "read card") })
        // The adapter's cancelCollect and cancelDiscover lines also start with cancel, which is
        // why a count of exactly five excludes them.
        assertEquals(log.toString(), 5, log.count { it.startsWith("cancel") }) // each answered once, no adapter cancel
    }

    @Test
    fun cancelAfterSuccessFails() {
        val cancelable = session.checkForUpdate(rec("check"))
        await("check")
        cancelable.cancel(rec("cancel"))
        // A cancel after the callback has already succeeded fails with CANCEL_FAILED.
        assertEquals(listOf("check", "check ok", "cancel CANCEL_FAILED"), log)
        log.clear()
        listOf(session.discoverReaders(DiscoveryConfiguration(), proxy(), rec("discover")),
            session.collectPaymentMethod(PaymentIntent("pi_1", 100), proxy(), rec("collect")),
            session.readReusableCard(ReadReusableCardParameters(), proxy(), rec("read")))
            .also { await("read") }.forEach { it.cancel(rec("cancel")) }
        assertEquals(List(3) { "cancel CANCEL_FAILED" }, log.filter { it.startsWith("cancel") })
    }

    @Test
    fun readReusableCardRefusesCancelOnceTheCardIsRead() {
        val path = "/v1/terminal/read_card_payment_method"
        replies[path] = 200 to """{"id":"pm_1"}"""
        apiGate = CountDownLatch(1)
        val cancelable = session.readReusableCard(ReadReusableCardParameters(), proxy(), rec("read"))
        // By the time the POST is logged, the card has been read and the request is held at the
        // gate.
        until { "POST $path" in log }
        cancelable.cancel(rec("cancel"))
        apiGate.countDown()
        await("read")
        assertEquals(listOf("WAITING_FOR_INPUT", "read card", "POST $path", "cancel CANCEL_FAILED"), log.take(4))
        assertEquals("read ok pm_1", log.last())
        assertTrue(log.toString(), log.none { it == "cancelCollect" || it == "cancel ok" })
        // Cancel is refused exactly once, the adapter's cancelCollect is never called, and the
        // read still completes with the id from the reply.
        assertEquals(log.toString(), 1, log.count { it == "cancel CANCEL_FAILED" })
    }

    @Test
    fun processRefusesAnIntentNeverCollected() {
        session.processPayment(PaymentIntent("pi_1", 100), rec("process"))
        await("process")
        assertEquals(listOf("process PROCESS_INVALID_PAYMENT_INTENT"), log) // no payment status moved
    }

    @Test
    fun discoverWhileConnectedIsRefused() {
        status.connected(reader)
        session.discoverReaders(DiscoveryConfiguration(), proxy(), rec("discover"))
        await("discover")
        // Marking the status manager connected is enough for discovery to be refused without the
        // adapter's discover being logged.
        assertEquals(listOf("discover ALREADY_CONNECTED_TO_READER"), log)
    }

    @Test
    fun anExpiredSessionClearsTheTokensAndDisconnectsBeforeTheCallerHears() {
        replies["/v1/payment_intents"] = 401 to """{"error":{"type":"invalid_request_error","code":"api_key_expired"}}"""
        status.connected(reader)
        session.createPaymentIntent(PaymentIntentParameters(100, "usd"), rec("create"))
        await("create")
        // A 401 with api_key_expired makes the session disconnect the adapter and clear both
        // tokens before the callback hears SESSION_EXPIRED.
        assertEquals(listOf("POST /v1/payment_intents", "disconnect", "create SESSION_EXPIRED"), log)
        assertEquals(listOf(null, null), listOf(tokens.stripeSessionToken, tokens.rpcSessionToken))
    }
}
