package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.ConnectionTokenException

/**
 * Used to deliver results about fetching a connection token.
 */
interface ConnectionTokenCallback {

    /**
     * Fetching a connection token succeeded.
     *
     * @param token The token we were able to fetch.
     */
    fun onSuccess(token: String)

    /**
     * Fetching a connection token failed.
     *
     * @param e An exception with details on what happened.
     */
    fun onFailure(e: ConnectionTokenException)
}
