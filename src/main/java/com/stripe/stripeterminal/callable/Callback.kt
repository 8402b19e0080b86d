package com.stripe.stripeterminal.callable

/**
 * Used to deliver the result of a call that produces no value.
 */
interface Callback : ErrorCallback {
    /**
     * The call succeeded.
     */
    fun onSuccess()
}
