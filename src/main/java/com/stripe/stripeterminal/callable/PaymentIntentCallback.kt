package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.PaymentIntent

/**
 * Delivers a PaymentIntent on success; failures arrive through the inherited onFailure.
 */
interface PaymentIntentCallback : ErrorCallback {
    /**
     * Called when the call succeeds with a [PaymentIntent].
     *
     * @param paymentIntent The [PaymentIntent] instance.
     */
    fun onSuccess(paymentIntent: PaymentIntent)
}
