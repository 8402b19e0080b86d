/*
 * Runs one complete checkout through the plug-in, in this order: init, reader discovery, connect,
 * a payment of 1000 usd, then disconnect. Each call goes through the messenger as if it came from
 * Dart and returns an Answer that prints and keeps the result. Awaiting an Answer pumps the main
 * looper, where the plug-in posts its replies. Calls back to Dart land in the handler set on the
 * channel, which counts discovery updates.
 */
import android.Manifest
import android.os.Looper
import com.example.checkout_for_stripe.CheckoutForStripePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The plug-in in its host, under Robolectric: the host attaches it, and this plays the Dart app's
 * part against the server stand-in, printing every result and every call back to Dart. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    private val messenger = BinaryMessenger()

    @Test
    fun run() {
        val server = StandInServer(0).apply { start() }
        System.setProperty("stripe.api.url", server.url())
        System.setProperty("stripe.gator.url", server.url() + "/protojsonservice")
        val app = RuntimeEnvironment.getApplication()
        // Either location permission satisfies LocationHandler.hasLocationPermission, which
        // LocationServicesValidator checks before card reads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var readers = 0
        messenger.setDartHandler(CHANNEL) { call, _ ->
            println("Dart <- ${call.method}: ${call.arguments}")
            if (call.method == "onUpdateDiscoveredReaders") readers++
        }
        CheckoutForStripePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))

        call("init", mapOf("baseUrl" to server.url(), "accountId" to "acct_example")).await()
        // Not awaited yet: the plug-in answers discoverReaders only when discovery ends, and the
        // connect below is what ends it.
        val discovery = call("discoverReaders", mapOf("simulated" to true))
        // connectReader looks the serial up among the readers of the latest update, so at least
        // one update must have reached Dart first.
        idleUntil { readers > 0 }
        call("connectReader", mapOf("serialNumber" to "CHB20SIMULATOR")).await()
        discovery.await()
        // On success the answer is the captured intent's id, which the next line looks up on the
        // server; an error answer leaves it null.
        val id = call("collectPayment", mapOf("amount" to 1000, "currency" to "usd")).await()
        println("server: ${server.paymentIntent(id.toString())?.get("status")}")
        call("disconnectReader", null).await()
        server.stop()
    }

    private fun call(method: String, arguments: Any?): Answer {
        println("Dart -> $method $arguments")
        return Answer(method).also { messenger.callPlatform(CHANNEL, MethodCall(method, arguments), it) }
    }

    private class Answer(private val method: String) : MethodChannel.Result {
        @Volatile
        private var done = false
        /**
         * Written before the volatile done flag, so a thread that sees done set also sees this
         * value.
         */
        private var value: Any? = null

        override fun success(result: Any?) = answer("$method: success $result", result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer("$method: error $errorCode $errorMessage", null)
        override fun notImplemented() = answer("$method: not implemented", null)

        private fun answer(line: String, result: Any?) {
            println("Dart <= $line")
            value = result
            done = true
        }

        /**
         * Errors and notImplemented also return null, so only the printed line tells them apart
         * from a null success.
         */
        fun await(): Any? {
            idleUntil { done }
            return value
        }
    }

    private companion object {
        const val CHANNEL = "checkout_for_stripe"

        /**
         * The plug-in answers on the main thread, so its queue runs while waiting.
         */
        fun idleUntil(condition: () -> Boolean) {
            while (!condition()) {
                shadowOf(Looper.getMainLooper()).idle()
                // The pause lets the terminal's and the plug-in's other threads post their next
                // reply before the looper is idled again.
                Thread.sleep(20)
            }
        }
    }
}
