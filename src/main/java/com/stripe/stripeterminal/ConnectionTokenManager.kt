/*
 * Turns the app's asynchronous token callback into a blocking call. getToken waits on a future
 * that the provider's success or failure completes, and it maps failures to TerminalException.
 */
package com.stripe.stripeterminal

import com.google.common.util.concurrent.SettableFuture
import com.stripe.stripeterminal.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.model.external.ConnectionTokenException
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import java.util.concurrent.ExecutionException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Asks the app's ConnectionTokenProvider for a connection token and waits for its answer.
 */
@Singleton
internal class ConnectionTokenManager @Inject constructor(
    private val provider: ConnectionTokenProvider
) {
    @Throws(TerminalException::class)
    fun getToken(): String {
        // A provider that answers synchronously, inside fetchConnectionToken, has already
        // completed the future before get is reached; a second answer does not change it.
        val result = SettableFuture.create<String>()
        provider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                result.set(token)
            }

            override fun onFailure(e: ConnectionTokenException) {
                result.setException(e)
            }
        })
        try {
            // Blocks the calling thread until the provider answers.
            return result.get()
        } catch (e: InterruptedException) {
            throw TerminalException(
                TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                "Interrupted while fetching a connection token"
            )
        } catch (e: ExecutionException) {
            // The provider's ConnectionTokenException, with its message, fails the connect.
            throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, e.cause?.message)
        }
    }
}
