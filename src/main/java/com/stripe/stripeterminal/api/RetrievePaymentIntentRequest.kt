/*
 * Builds a GET request for a payment intent, with no body. The path is derived from the client
 * secret by keeping the text before the first _secret_ delimiter.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.external.TerminalException
import java.util.Locale
import okhttp3.Headers
import okhttp3.RequestBody

/**
 * On the client-side, this request is used to retrieve payment objects by client secret.
 */
internal class RetrievePaymentIntentRequest internal constructor(
    clientSecret: String,
    override val headers: Headers)
: ApiRequest() {

    override val method = Method.GET
    override val path = buildPath(clientSecret)
    override val body: RequestBody? = null

    private fun buildPath(clientSecret: String): String {
        // For example pi_1_secret_abc splits into pi_1 and abc, giving /v1/payment_intents/pi_1; a
        // secret without the delimiter is used whole as the id.
        val parts = clientSecret.split(SECRET_DELIMITER)
        if (parts.isEmpty()) {
            throw TerminalException(
                TerminalException.TerminalErrorCode.INVALID_CLIENT_SECRET, INVALID_CLIENT_SECRET)
        } else {
            return String.format(Locale.US, PATH_FORMAT, parts[0])
        }
    }

    companion object {
        private const val PATH_FORMAT = "/v1/payment_intents/%s"
        private const val SECRET_DELIMITER = "_secret_"

        private const val INVALID_CLIENT_SECRET = "Invalid client secret."
    }
}
