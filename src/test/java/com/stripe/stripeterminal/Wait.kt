/*
 * Adapts every Terminal callback type to one CompletableFuture so a test can block on an
 * asynchronous call. Each success completes it with its value, or null, and onFailure completes it
 * exceptionally.
 */
package com.stripe.stripeterminal

import com.stripe.stripeterminal.callable.Callback
import com.stripe.stripeterminal.callable.PaymentIntentCallback
import com.stripe.stripeterminal.callable.PaymentMethodCallback
import com.stripe.stripeterminal.callable.ReaderCallback
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateCallback
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * One callback of any kind; get() waits for its answer and rethrows a failure.
 */
class Wait<T> : Callback, ReaderCallback, PaymentIntentCallback, PaymentMethodCallback,
    ReaderSoftwareUpdateCallback {
    /**
     * Only the first completion counts; the future ignores any later callback.
     */
    private val future = CompletableFuture<Any?>()

    override fun onSuccess() { future.complete(null) }
    override fun onSuccess(reader: Reader) { future.complete(reader) }
    override fun onSuccess(paymentIntent: PaymentIntent) { future.complete(paymentIntent) }
    override fun onSuccess(paymentMethod: PaymentMethod) { future.complete(paymentMethod) }
    override fun onSuccess(update: ReaderSoftwareUpdate?) { future.complete(update) }
    override fun onFailure(e: TerminalException) { future.completeExceptionally(e) }

    @Suppress("UNCHECKED_CAST")
    fun get(seconds: Long = 60): T = try {
        // The cast to T is unchecked, so a wrong type surfaces where the value is used. A timeout
        // throws TimeoutException.
        future.get(seconds, TimeUnit.SECONDS) as T
    } catch (e: ExecutionException) {
        // Unwraps the exception so the TerminalException given to onFailure is thrown as is.
        throw e.cause!!
    }

    fun error(seconds: Long = 60): TerminalException =
        try {
            get(seconds)
            // Thrown when the call succeeded; it is not a TerminalException, so it passes the
            // catch below and fails the test.
            throw AssertionError("expected a failure")
        } catch (e: TerminalException) {
            e
        }
}
