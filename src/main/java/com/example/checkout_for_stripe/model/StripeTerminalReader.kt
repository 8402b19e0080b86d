/*
 * One reader's device type, a nullable seriaNumber, and whether it is connected.
 */
package com.example.checkout_for_stripe.model

data class StripeTerminalReader(
    val deviceType: String,
    val seriaNumber: String?,
    val isConnected: Boolean
)
