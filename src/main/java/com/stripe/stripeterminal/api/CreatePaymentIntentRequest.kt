/*
 * Builds the POST request that creates a payment intent, turning a PaymentIntentParameters object
 * into a form-encoded body while the caller-supplied headers are passed through unchanged.
 * buildBody assembles the body once, when the object is constructed. After that, method, path,
 * body and headers are only read through the ApiRequest overrides. Each optional parameter is
 * checked for null and skipped when absent, so only the fields that were set appear in the body.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.RequestBody

/**
 * On the client-side, this request is used to create payment intents with the provided parameters.
 */
internal class CreatePaymentIntentRequest internal constructor(
    parameters: PaymentIntentParameters,
    override val headers: Headers)
: ApiRequest() {

    override val method = Method.POST
    override val path = PATH

    /**
     * Evaluated once during construction, so the body reflects the parameters as they were at that
     * moment.
     */
    override val body = buildBody(parameters)

    /**
     * A null parameters object produces an empty form body, since every field addition sits inside
     * the null check.
     */
    private fun buildBody(parameters: PaymentIntentParameters?): RequestBody {
        val body = FormBody.Builder()
        if (parameters != null) {
            val paymentMethodTypes = parameters.allowedPaymentMethodTypes
            // Each allowed type is sent as an indexed field, e.g. payment_method_types[0]
            paymentMethodTypes?.also {
                for (i in it.indices) {
                    // Locale.US keeps the index in ASCII digits whatever the device locale is.
                    body.add(String.format(Locale.US, "%s[%d]", PAYMENT_METHOD_TYPES, i), it[i])
                }
            }

            parameters.amount?.let {
                // The amount is sent as the decimal text of its toInt() value, so 1099 becomes
                // "1099".
                body.add(AMOUNT, it.toInt().toString())
            }
            parameters.captureMethod?.let {
                body.add(CAPTURE_METHOD, it)
            }
            parameters.currency?.let {
                body.add(CURRENCY, it)
            }
            parameters.customer?.let {
                body.add(CUSTOMER, it)
            }
            parameters.description?.let {
                body.add(DESCRIPTION, it)
            }
            parameters.receiptEmail?.let {
                body.add(RECEIPT_EMAIL, it)
            }
            parameters.statementDescriptor?.let {
                body.add(STATEMENT_DESCRIPTOR, it)
            }
            parameters.metadata?.let {
                // Each key is substituted into the metadata[%s] pattern, so key order gives
                // metadata[order]; entries whose value is null are left out.
                for (key in it.keys) {
                    val value = it[key]
                    if (value != null) {
                        body.add(String.format(METADATA, key), value)
                    }
                }
            }
            parameters.applicationFeeAmount?.let {
                body.add(APPLICATION_FEE_AMOUNT, it.toInt().toString())
            }
            parameters.transferDataDestination?.let {
                body.add(TRANSFER_DATA_DESTINATION, it)
            }
            parameters.transferGroup?.let {
                body.add(TRANSFER_GROUP, it)
            }
            parameters.onBehalfOf?.let {
                body.add(ON_BEHALF_OF, it)
            }
        }
        return body.build()
    }

    companion object {
        private const val PATH = "/v1/payment_intents"

        private const val AMOUNT = "amount"
        private const val APPLICATION_FEE_AMOUNT = "application_fee_amount"
        private const val CAPTURE_METHOD = "capture_method"
        private const val CURRENCY = "currency"
        private const val CUSTOMER = "customer"
        private const val DESCRIPTION = "description"
        private const val METADATA = "metadata[%s]"
        private const val ON_BEHALF_OF = "on_behalf_of"
        private const val PAYMENT_METHOD_TYPES = "payment_method_types"
        private const val RECEIPT_EMAIL = "receipt_email"
        private const val STATEMENT_DESCRIPTOR = "statement_descriptor"
        private const val TRANSFER_DATA_DESTINATION = "transfer_data[destination]"
        private const val TRANSFER_GROUP = "transfer_group"
    }
}
