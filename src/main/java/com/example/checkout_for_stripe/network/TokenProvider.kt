/*
 * Supplies Stripe Terminal connection tokens by calling ApiClient synchronously on the calling
 * thread. The secret goes to onSuccess and a ConnectionTokenException goes to onFailure. Other
 * exception types are not caught here.
 */
package com.example.checkout_for_stripe.network

import com.stripe.stripeterminal.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.model.external.ConnectionTokenException

class TokenProvider : ConnectionTokenProvider{

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        try
        {
            val token: String = ApiClient.createConnectionToken()
            callback.onSuccess(token)
        }
        catch (e: ConnectionTokenException)
        {
            callback.onFailure(e)
        }
    }
}
