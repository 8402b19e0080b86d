package com.stripe.stripeterminal.log

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.TerminalException

/**
 * An operation's outcome as its trace records it. The exception itself is transient (a Throwable
 * does not serialize cleanly); its code and message are kept as plain fields instead.
 */
internal class SdkResponse private constructor(
    @Transient
    val exception: TerminalException? = null,

    @SerializedName("payment_intent")
    val paymentIntent: SdkRequest.PaymentIntentSummary? = null,

    @SerializedName("reader")
    val reader: SdkRequest.ReaderSummary? = null,

    @SerializedName("payment_method_id")
    val paymentMethodId: String? = null
) {
    @SerializedName("error_code")
    val errorCode: String? = exception?.errorCode?.toString()

    @SerializedName("error_message")
    val errorMessage: String? = exception?.errorMessage

    companion object {
        fun success() = SdkResponse()

        fun success(intent: PaymentIntent) =
            SdkResponse(paymentIntent = SdkRequest.PaymentIntentSummary(intent))

        fun success(reader: Reader) = SdkResponse(reader = SdkRequest.ReaderSummary(reader))

        fun success(paymentMethod: PaymentMethod) = SdkResponse(paymentMethodId = paymentMethod.id)

        fun failure(e: TerminalException) = SdkResponse(exception = e)
    }
}
