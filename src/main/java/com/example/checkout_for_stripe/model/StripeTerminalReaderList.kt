/*
 * Wraps a list of StripeTerminalReader values under devices, compared by value.
 */
package com.example.checkout_for_stripe.model

data class StripeTerminalReaderList(val devices: List<StripeTerminalReader>)
