package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.Reader

/**
 * Used to deliver results of calls that produce a [Reader].
 */
interface ReaderCallback : ErrorCallback {
    /**
     * Called when a requested call is successful.
     *
     * @param reader the reader the call resulted in.
     */
    fun onSuccess(reader: Reader)
}
