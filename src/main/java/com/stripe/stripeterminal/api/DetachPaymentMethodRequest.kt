/*
 * Builds a POST with an empty form body that detaches the given payment method. methodId is
 * inserted as-is into the path, so pm_1 gives /v1/payment_methods/pm_1/detach.
 */
package com.stripe.stripeterminal.api

import java.util.Locale
import okhttp3.FormBody
import okhttp3.Headers

internal class DetachPaymentMethodRequest(
    methodId: String,
    override val headers: Headers
) : ApiRequest() {

    override val method: Method = Method.POST
    override val path: String = String.format(Locale.US, PATH_FORMAT, methodId)
    override val body: FormBody = FormBody.Builder().build()

    companion object {
        private const val PATH_FORMAT = "/v1/payment_methods/%s/detach"
    }
}
