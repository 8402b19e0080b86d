package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.TerminalSession

/**
 * Exposes only cancellation and the completion status of the wrapped session operation.
 */
class Cancelable internal constructor(private val operation: TerminalSession.CancelableOperation) {
    /**
     * Asynchronously attempts to cancel the operation.
     */
    fun cancel(callback: Callback) {
        operation.startCancel(callback)
    }

    /**
     * Returns true if the command was completed, canceled or failed before it was able
     * to be canceled.
     */
    val isCompleted: Boolean
        get() = operation.isCompleted()
}
