package com.stripe.stripeterminal.callable

/**
 * Used to implement fetching ConnectionTokens from your backend.
 */
interface ConnectionTokenProvider {
    /**
     * A callback used to obtain a connection token from your backend.
     *
     * @param callback The callback which should be invoked with the shared secret.
     */
    fun fetchConnectionToken(callback: ConnectionTokenCallback)
}
