package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.PaymentMethod

/**
 * Used to deliver results of CreatePaymentMethod.
 */
interface PaymentMethodCallback : ErrorCallback {
    /**
     * Called when a [PaymentMethod] is successfully created.
     *
     * @param paymentMethod The [PaymentMethod] instance.
     */
    fun onSuccess(paymentMethod: PaymentMethod)
}
