/*
 * Records which SDK operation began and a small plain copy of its main argument, which
 * Log.startOperation uses to open a trace. Each companion factory fixes the method name and fills
 * at most one summary field, leaving the others null. Operations without arguments, such as
 * checkForUpdate, carry only the name.
 */
package com.stripe.stripeterminal.log

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.Reader

/**
 * An SDK operation as its trace records it: the method and a JSON-safe summary of its arguments.
 * The summaries copy plain values out of the live objects (a Reader holds an Android
 * BluetoothDevice), so Gson never walks the SDK models themselves.
 */
internal class SdkRequest private constructor(
    @SerializedName("method")
    val method: String,

    @SerializedName("payment_intent")
    val paymentIntent: PaymentIntentSummary? = null,

    @SerializedName("payment_intent_parameters")
    val paymentIntentParameters: PaymentIntentParametersSummary? = null,

    @SerializedName("reader")
    val reader: ReaderSummary? = null,

    @SerializedName("discovery_configuration")
    val discoveryConfiguration: DiscoveryConfigurationSummary? = null
) {
    data class PaymentIntentSummary(
        @SerializedName("id")
        val id: String,

        @SerializedName("amount")
        val amount: Int
    ) {
        /**
         * Copies the id and amount out of the intent, so the summary holds no reference to the
         * intent itself.
         */
        constructor(intent: PaymentIntent) : this(intent.id, intent.amount)
    }

    /**
     * Both fields are nullable and pass through from the parameters unchanged, including when they
     * are null.
     */
    data class PaymentIntentParametersSummary(
        @SerializedName("amount")
        val amount: Int?,

        @SerializedName("currency")
        val currency: String?
    )

    data class ReaderSummary(
        @SerializedName("serial_number")
        val serialNumber: String?,

        @SerializedName("device_type")
        val deviceType: String
    ) {
        /**
         * Stores the device type as its enum constant's name, so the JSON holds a plain string;
         * the serial number passes through even when null.
         */
        constructor(reader: Reader) : this(reader.serialNumber, reader.deviceType.name)
    }

    /**
     * Built only by discoverReaders, from the configuration's device type name, simulated flag and
     * timeout.
     */
    data class DiscoveryConfigurationSummary(
        @SerializedName("device_type")
        val deviceType: String,

        @SerializedName("simulated")
        val simulated: Boolean,

        @SerializedName("timeout")
        val timeout: Int
    )

    companion object {
        fun cancelPaymentIntent(intent: PaymentIntent) =
            SdkRequest("cancelPaymentIntent", paymentIntent = PaymentIntentSummary(intent))

        fun checkForUpdate() = SdkRequest("checkForUpdate")

        fun collectPaymentMethod(intent: PaymentIntent) =
            SdkRequest("collectPaymentMethod", paymentIntent = PaymentIntentSummary(intent))

        fun connectReader(reader: Reader) =
            SdkRequest("connectReader", reader = ReaderSummary(reader))

        /**
         * Only amount and currency are taken from the parameters; nothing else about them is
         * recorded.
         */
        fun createPaymentIntent(params: PaymentIntentParameters) = SdkRequest(
            "createPaymentIntent",
            paymentIntentParameters = PaymentIntentParametersSummary(params.amount, params.currency)
        )

        fun disconnectReader() = SdkRequest("disconnectReader")

        fun discoverReaders(config: DiscoveryConfiguration) = SdkRequest(
            "discoverReaders",
            discoveryConfiguration = DiscoveryConfigurationSummary(
                config.deviceType.name,
                config.isSimulated,
                config.timeout
            )
        )

        fun installUpdate() = SdkRequest("installUpdate")

        /**
         * Cancel, collect and confirm summarize the intent identically and differ only in the
         * method name.
         */
        fun confirmPaymentIntent(intent: PaymentIntent) =
            SdkRequest("confirmPaymentIntent", paymentIntent = PaymentIntentSummary(intent))

        fun readReusableCard() = SdkRequest("readReusableCard")

        fun retrievePaymentIntent() = SdkRequest("retrievePaymentIntent")
    }
}
