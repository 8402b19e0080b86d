/*
 * Describes a POST that cancels one payment intent; the intent id is formatted into the path, and
 * the form body asks for the source to be expanded.
 */
package com.stripe.stripeterminal.api

import java.util.Locale
import okhttp3.FormBody
import okhttp3.Headers

class CancelPaymentIntentRequest(
    intentId: String,
    override val headers: Headers
) : ApiRequest() {
    override val body: FormBody = FormBody.Builder().add("expand[]", "source").build()
    override val method = Method.POST
    override val path = String.format(Locale.US, PATH_FORMAT, intentId)

    companion object {
        private const val PATH_FORMAT = "/v1/payment_intents/%s/cancel"
    }
}
