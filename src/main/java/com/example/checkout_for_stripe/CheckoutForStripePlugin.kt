/*
 * Turns each method-channel call from Dart into a Stripe Terminal operation and answers its Result
 * from that operation's callback, posted to the main looper through answer. init must come first,
 * because every other branch reaches the library through Terminal.getInstance, which throws until
 * initTerminal has run. Discovery keeps the latest reader list so that connectReader can pick a
 * reader by serial number. A payment chains create, collect and process on the terminal, then a
 * capture on the backend thread. The plug-in is also the terminal's listener and the reader
 * display listener, so their events go to Dart through send.
 */
package com.example.checkout_for_stripe

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.checkout_for_stripe.model.Event
import com.example.checkout_for_stripe.model.StripeTerminalReader
import com.example.checkout_for_stripe.model.StripeTerminalReaderList
import com.example.checkout_for_stripe.network.ApiClient
import com.example.checkout_for_stripe.network.TokenProvider
import com.google.gson.Gson
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.callable.Callback
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.PaymentIntentCallback
import com.stripe.stripeterminal.callable.ReaderCallback
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.LogLevel
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.ConnectionTokenException
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.TerminalException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * The Android side of the plug-in: the Dart app's calls on the channel drive the terminal, and the
 * terminal's callbacks go back to Dart as calls whose argument is an Event's JSON. Results and
 * calls to Dart are made on the main thread; the backend is called on a thread of its own.
 */
class CheckoutForStripePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, TerminalListener,
    ReaderDisplayListener {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backend = Executors.newSingleThreadExecutor()
    private val gson = Gson()

    /**
     * Replaced wholesale by each discovery update on the terminal's thread and read by
     * connectReader on the channel's thread, hence volatile; it stays empty until the first
     * update.
     */
    @Volatile
    private var discoveredReaders: List<Reader> = emptyList()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                // A missing key leaves the value from an earlier init; both values are static on
                // ApiClient, so they apply to every later backend call.
                call.argument<String>("baseUrl")?.let { ApiClient.BASE_URL = it }
                call.argument<String>("accountId")?.let { ApiClient.ACCOUNT_ID = it }
                // The plug-in registers itself as the TerminalListener, so connection, payment and
                // reader events come back through send.
                Terminal.initTerminal(context, LogLevel.INFO, TokenProvider(), this)
                // Answered directly rather than through answer, as is the error for an unknown
                // method.
                result.success(true)
            }
            "discoverReaders" -> discoverReaders(call.argument<Boolean>("simulated") ?: false, result)
            "connectReader" -> connectReader(call.argument<String>("serialNumber"), result)
            "disconnectReader" -> Terminal.getInstance().disconnectReader(object : Callback {
                override fun onSuccess() = answer { result.success(true) }
                override fun onFailure(e: TerminalException) = fail(result, e)
            })
            "collectPayment" -> collectPayment(
                call.argument<Number>("amount")?.toInt(),
                call.argument<String>("currency"),
                result
            )
            else -> result.notImplemented()
        }
    }

    /**
     * Discovery runs until a connect ends it; every update reaches Dart meanwhile.
     */
    private fun discoverReaders(simulated: Boolean, result: MethodChannel.Result) {
        Terminal.getInstance().discoverReaders(
            DiscoveryConfiguration(0, DeviceType.CHIPPER_2X, simulated),
            object : DiscoveryListener {
                override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                    discoveredReaders = readers
                    // Readers are modelled with isConnected false. The list becomes JSON here and
                    // send encodes it again inside an Event, so Dart gets an Event whose message
                    // is itself a JSON string.
                    val list = StripeTerminalReaderList(readers.map { toModel(it, false) })
                    send("onUpdateDiscoveredReaders", gson.toJson(list))
                }
            },
            object : Callback {
                // Arrives only when discovery ends, so a Dart caller awaiting discoverReaders
                // waits through the connect.
                override fun onSuccess() = answer { result.success(true) }
                override fun onFailure(e: TerminalException) = fail(result, e)
            }
        )
    }

    private fun connectReader(serialNumber: String?, result: MethodChannel.Result) {
        // Exact match on serial number. A null serial can only match a reader whose serial is
        // null. Before any update the list is empty, so the call fails with READER_NOT_FOUND.
        val reader = discoveredReaders.firstOrNull { it.serialNumber == serialNumber }
        if (reader == null) {
            result.error(READER_NOT_FOUND, "No discovered reader has serial number $serialNumber", null)
            return
        }
        Terminal.getInstance().connectReader(reader, object : ReaderCallback {
            // Answers with the reader model's JSON, this time with isConnected true.
            override fun onSuccess(reader: Reader) = answer { result.success(gson.toJson(toModel(reader, true))) }
            override fun onFailure(e: TerminalException) = fail(result, e)
        })
    }

    /**
     * Create, collect, process, then capture through the backend; the result is the intent's id.
     */
    private fun collectPayment(amount: Int?, currency: String?, result: MethodChannel.Result) {
        val terminal = Terminal.getInstance()
        // The amount was read as a Number because the channel may deliver an Integer or a Long;
        // toInt keeps the low 32 bits of larger values. A missing amount or currency arrives here
        // as null. Capture is manual, so processing leaves the charge to be captured by the
        // backend call below.
        val params = PaymentIntentParameters(amount = amount, currency = currency, captureMethod = "manual")
        terminal.createPaymentIntent(params, object : PaymentIntentCallback {
            override fun onSuccess(paymentIntent: PaymentIntent) {
                // The outer plug-in, not this callback, is passed as the ReaderDisplayListener, so
                // reader prompts during collection reach Dart.
                terminal.collectPaymentMethod(paymentIntent, this@CheckoutForStripePlugin, object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        terminal.processPayment(paymentIntent, object : PaymentIntentCallback {
                            // Capture starts only after processPayment succeeds. A failure at
                            // create, collect or process answers through fail, and the later steps
                            // never run.
                            override fun onSuccess(paymentIntent: PaymentIntent) = capture(paymentIntent, result)
                            override fun onFailure(e: TerminalException) = fail(result, e)
                        })
                    }

                    override fun onFailure(e: TerminalException) = fail(result, e)
                })
            }

            override fun onFailure(e: TerminalException) = fail(result, e)
        })
    }

    private fun capture(intent: PaymentIntent, result: MethodChannel.Result) {
        // capturePaymentIntent runs synchronously here, off the terminal's callback thread. There
        // is one backend thread, so captures run in the order they were submitted.
        backend.execute {
            try {
                ApiClient.capturePaymentIntent(intent.id)
                answer { result.success(intent.id) }
            } catch (e: ConnectionTokenException) {
                // A ConnectionTokenException from the backend call answers CAPTURE_FAILED with its
                // message.
                answer { result.error(CAPTURE_FAILED, e.message, null) }
            }
        }
    }

    override fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage) =
        send("onRequestReaderDisplayMessage", message.name)

    /**
     * Input options go to Dart in their toString form. The other events send an enum name, and a
     * low-battery warning sends an empty message.
     */
    override fun onRequestReaderInput(options: ReaderInputOptions) =
        send("onRequestReaderInput", options.toString())

    override fun onUnexpectedReaderDisconnect(reader: Reader) =
        send("onUnexpectedReaderDisconnect", gson.toJson(toModel(reader, false)))

    override fun onConnectionStatusChange(status: ConnectionStatus) =
        send("onConnectionStatusChange", status.name)

    override fun onPaymentStatusChange(status: PaymentStatus) =
        send("onPaymentStatusChange", status.name)

    override fun onReportReaderEvent(event: ReaderEvent) = send("onReportReaderEvent", event.name)

    override fun onReportLowBatteryWarning() = send("onReportLowBatteryWarning", "")

    /**
     * isConnected comes from the caller and is true only for the reader returned by connectReader.
     */
    private fun toModel(reader: Reader, isConnected: Boolean) =
        StripeTerminalReader(reader.deviceType.name, reader.serialNumber, isConnected)

    /**
     * invokeMethod is given no result callback, so Dart's reply is not awaited.
     */
    private fun send(method: String, message: String) =
        answer { channel.invokeMethod(method, gson.toJson(Event(message, method))) }

    /**
     * The error code is the name of the terminal's error-code enum; no details are sent.
     */
    private fun fail(result: MethodChannel.Result, e: TerminalException) =
        answer { result.error(e.errorCode.name, e.errorMessage, null) }

    private fun answer(block: () -> Unit) {
        // Handler posts run in order on the main looper, so results and events reach Dart in the
        // order they were posted.
        mainHandler.post(block)
    }

    private companion object {
        const val CHANNEL = "checkout_for_stripe"
        const val READER_NOT_FOUND = "READER_NOT_FOUND"
        const val CAPTURE_FAILED = "CAPTURE_FAILED"
    }
}
