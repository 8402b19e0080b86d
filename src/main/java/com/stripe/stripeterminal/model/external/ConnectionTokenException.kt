package com.stripe.stripeterminal.model.external

/**
 * Reported by a ConnectionTokenProvider when it could not fetch a connection token.
 */
class ConnectionTokenException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
