package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.TerminalException

/**
 * Base callback for reporting a failed call.
 */
interface ErrorCallback {
    /**
     * The call failed.
     *
     * @param e A terminal exception representing why the request failed.
     */
    fun onFailure(e: TerminalException)
}
