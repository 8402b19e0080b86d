/*
 * Runs the Flutter plugin end to end under Robolectric. The SDK is pointed at a StandInServer
 * through system properties, and a Dart-side handler collects every event the plugin sends back.
 * Channel methods are invoked through a BinaryMessenger, and each call returns an Answer. The test
 * waits on that Answer by idling the main looper so posted callbacks run. One test takes a full
 * payment with a simulated reader. The other points the backend at a closed port and checks the
 * error codes the channel reports.
 */
package com.example.checkout_for_stripe

import android.Manifest
import android.os.Looper
import com.example.checkout_for_stripe.model.Event
import com.example.checkout_for_stripe.model.StripeTerminalReader
import com.example.checkout_for_stripe.model.StripeTerminalReaderList
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val server = StandInServer(0)
    private val messenger = BinaryMessenger()
    /**
     * A copy-on-write list lets idleUntil iterate over events while the Dart handler adds them.
     */
    private val toDart = CopyOnWriteArrayList<Event>()
    private val gson = Gson()

    @Before
    fun setUp() {
        server.start()
        // Both URLs point at the same server, the telemetry one under /protojsonservice. They are
        // set before the plugin is attached.
        System.setProperty("stripe.api.url", server.url())
        System.setProperty("stripe.gator.url", server.url() + "/protojsonservice")
        val app = RuntimeEnvironment.getApplication()
        // Fine location is granted up front because Bluetooth scanning on Android requires it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each message the plugin sends to Dart is a JSON string, decoded here into an Event.
        messenger.setDartHandler("checkout_for_stripe") { call, _ ->
            toDart += gson.fromJson(call.arguments as String, Event::class.java)
        }
        CheckoutForStripePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun takesAPaymentThroughTheChannel() {
        assertEquals(true, call("init", mapOf("baseUrl" to server.url(), "accountId" to "acct_1")).value())
        // discoverReaders answers only after a reader connects. So the test waits for the
        // discovered-readers event, connects, and only then reads discovery's result.
        val discovery = call("discoverReaders", mapOf("simulated" to true))
        idleUntil { toDart.any { it.method == "onUpdateDiscoveredReaders" } }
        val list = gson.fromJson(toDart.first { it.method == "onUpdateDiscoveredReaders" }.message, StripeTerminalReaderList::class.java)
        assertEquals("CHB20SIMULATOR", list.devices.single().seriaNumber)

        val reader = call("connectReader", mapOf("serialNumber" to "CHB20SIMULATOR")).value()
        // connectReader answers a JSON string that must equal the simulated CHIPPER_2X reader with
        // this serial number.
        assertEquals(StripeTerminalReader("CHIPPER_2X", "CHB20SIMULATOR", true), gson.fromJson(reader as String, StripeTerminalReader::class.java))
        assertEquals(true, discovery.value())

        // collectPayment answers the payment intent id. The server's stored copy of that intent
        // must then show status succeeded.
        val id = call("collectPayment", mapOf("amount" to 1500, "currency" to "usd")).value() as String
        assertEquals("succeeded", server.paymentIntent(id)!!.get("status").asString)
        // The input prompt arrives as ReaderInputOptions.toString, so the three options are joined
        // with " / ".
        assertTrue(toDart.contains(Event("INSERT / SWIPE / TAP", "onRequestReaderInput")))
        assertTrue(toDart.contains(Event("PROCESSING", "onPaymentStatusChange")))

        assertEquals(true, call("disconnectReader", null).value())
        // The last event sent to Dart must be the connection status returning to NOT_CONNECTED.
        assertEquals(Event("NOT_CONNECTED", "onConnectionStatusChange"), toDart.last())
    }

    @Test
    fun reportsABackendFailureAsTheConnectError() {
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so
        // every backend request fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        call("init", mapOf("baseUrl" to "http://127.0.0.1:$closedPort", "accountId" to "acct_1")).value()
        call("discoverReaders", mapOf("simulated" to true))
        idleUntil { toDart.any { it.method == "onUpdateDiscoveredReaders" } }
        val answer = call("connectReader", mapOf("serialNumber" to "CHB20SIMULATOR"))
        answer.value()
        // The failed token fetch surfaces on connectReader as STRIPE_API_ERROR, carrying the token
        // provider's message.
        assertEquals("STRIPE_API_ERROR", answer.errorCode)
        assertTrue(answer.errorMessage!!.startsWith("Creating connection token failed"))
        // A serial number that was not discovered answers READER_NOT_FOUND. apply { value() }
        // waits for the answer before errorCode is read.
        assertEquals("unknown reader", "READER_NOT_FOUND", call("connectReader", mapOf("serialNumber" to "X")).apply { value() }.errorCode)
    }

    private fun call(method: String, arguments: Any?) =
        Answer().also { messenger.callPlatform("checkout_for_stripe", MethodCall(method, arguments), it) }

    /**
     * Records whichever result callback fires. done is volatile so the waiting test thread sees a
     * write made by a callback on another thread.
     */
    private class Answer : MethodChannel.Result {
        @Volatile
        private var done = false
        private var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }
        override fun notImplemented() { done = true }

        /**
         * Blocks until any callback fires. After an error or notImplemented the value stays null,
         * so callers check errorCode instead.
         */
        fun value(): Any? {
            idleUntil { done }
            return value
        }
    }

    private companion object {
        /**
         * Polls for up to 60 seconds. Between checks it runs the queued main-looper tasks and
         * sleeps 20 ms. Past the deadline, check throws an IllegalStateException reading "timed
         * out".
         */
        fun idleUntil(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
