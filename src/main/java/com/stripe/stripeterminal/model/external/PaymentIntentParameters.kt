package com.stripe.stripeterminal.model.external

/**
 * The parameters of a payment intent to create; unset fields are left out of the request.
 */
data class PaymentIntentParameters @JvmOverloads constructor(
    val amount: Int? = null,
    val currency: String? = null,
    val captureMethod: String? = null,
    val allowedPaymentMethodTypes: List<String>? = listOf("card_present"),
    val customer: String? = null,
    val description: String? = null,
    val receiptEmail: String? = null,
    val statementDescriptor: String? = null,
    val metadata: Map<String, String?>? = null,
    val applicationFeeAmount: Int? = null,
    val transferDataDestination: String? = null,
    val transferGroup: String? = null,
    val onBehalfOf: String? = null
)

/**
 * Optional parameters of a reusable card read.
 */
data class ReadReusableCardParameters @JvmOverloads constructor(
    val customer: String? = null,
    val metadata: Map<String, String?>? = null
)
