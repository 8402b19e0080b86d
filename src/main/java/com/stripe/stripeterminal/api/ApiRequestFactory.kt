/*
 * Builds the request object for each terminal API call, pairing that call's data with a shared set
 * of headers from buildHeaders. Most factory methods read the session token from
 * sessionTokenManager, while activateReader and generatePosRpcSession use a token the caller
 * passes in. buildHeaders throws SESSION_EXPIRED when the token is null, so a request is never
 * built without one. The user-agent JSON is rebuilt for each request, so the reader info it sends
 * is whatever statusManager reports as connected at that moment.
 */
package com.stripe.stripeterminal.api

import com.google.common.collect.Maps
import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.LocationHandler
import com.stripe.stripeterminal.SessionTokenManager
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentIntentParameters
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.ReadReusableCardParameters
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import com.stripe.stripeterminal.model.internal.DeviceInfo
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.VersionInfo
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders

@Singleton
class ApiRequestFactory @Inject constructor(
    private val appInfo: ApplicationInformation,
    private val locationHandler: LocationHandler,
    private val sessionTokenManager: SessionTokenManager,
    private val statusManager: TerminalStatusManager
) {
    /**
     * Inner class so it can read statusManager; Gson serializes its three fields under the
     * SerializedName keys, giving one JSON object for the user-agent headers.
     */
    private inner class UserAgent(appInfo: ApplicationInformation){
        @SerializedName("pos_device_info") private val posDeviceInfo =
            DeviceInfo.posInfo(appInfo)
        @SerializedName("pos_version_info") private val posVersionInfo =
            VersionInfo(appInfo)
        @SerializedName("reader_device_info") private val readerDeviceInfo =
            DeviceInfo.readerInfo(statusManager.connectedReader)
    }

    /**
     * Fails before building anything when the token is null. Otherwise, for token "abc",
     * Authorization becomes "Bearer abc". The same JSON string is sent in both user-agent headers,
     * and the API version header is always set.
     */
    private fun buildHeaders(rpcSessionToken: String?): Headers {
        if (rpcSessionToken == null) {
            throw TerminalException(TerminalException.TerminalErrorCode.SESSION_EXPIRED,
                "No session token available.")
        }

        val headers: MutableMap<String, String> = Maps.newHashMap()
        headers[AUTHORIZATION] = BEARER_AUTH + rpcSessionToken
        // A new UserAgent is made on every call, so readerDeviceInfo reflects the reader connected
        // when this request is built, not when the factory was created.
        val userAgentJson = GsonProvider.instance.toJson(UserAgent(appInfo))
        // The trace header is added only while a current trace id exists; otherwise it is left
        // out.
        Log.currentTraceId?.let{
            headers[CLIENT_TRACE_ID] = it
        }
        headers[STRIPE_USER_AGENT] = userAgentJson
        headers[USER_AGENT] = userAgentJson
        headers[STRIPE_VERSION] = CURRENT_STRIPE_VERSION
        return headers.toHeaders()
    }

    /**
     * Uses the caller's token rather than the session manager's, so it works before a session
     * token has been stored.
     */
    fun activateReader(reader: Reader, token: String): ActivateReaderRequest {
        return ActivateReaderRequest(reader, appInfo, buildHeaders(token))
    }

    fun cancelPaymentIntent(intent: PaymentIntent): CancelPaymentIntentRequest {
        return CancelPaymentIntentRequest(intent.id,
            buildHeaders(sessionTokenManager.getStripeSessionToken()))
    }

    /**
     * paymentMethodData must be set on the intent, or the !! throws NullPointerException before
     * any headers are built; a null location is allowed and just leaves out coordinates.
     */
    fun confirmPaymentIntent(intent: PaymentIntent): ConfirmPaymentIntentRequest {
        return ConfirmPaymentIntentRequest(
            intent.id,
            intent.paymentMethodData!!,
            locationHandler.location,
            buildHeaders(sessionTokenManager.getStripeSessionToken())
        )
    }

    internal fun createPaymentIntent(params: PaymentIntentParameters): CreatePaymentIntentRequest {
        return CreatePaymentIntentRequest(params,
            buildHeaders(sessionTokenManager.getStripeSessionToken()))
    }

    fun createPaymentMethod(params: ReadReusableCardParameters,
                            data: PaymentMethodData
    ): CreateCardPaymentMethodRequest {
        return CreateCardPaymentMethodRequest(params, data, locationHandler.location,
            buildHeaders(sessionTokenManager.getStripeSessionToken()))
    }

    internal fun detachPaymentMethod(method: PaymentMethod): DetachPaymentMethodRequest {
        return DetachPaymentMethodRequest(method.id,
            buildHeaders(sessionTokenManager.getStripeSessionToken()))
    }

    /**
     * Like activateReader, this takes an explicit token because it is the call that sets up the
     * RPC session.
     */
    internal fun generatePosRpcSession(token: String): GeneratePosRpcSessionRequest {
        return GeneratePosRpcSessionRequest(appInfo, buildHeaders(token))
    }

    internal fun retrievePaymentIntent(clientSecret: String): RetrievePaymentIntentRequest {
        return RetrievePaymentIntentRequest(clientSecret,
            buildHeaders(sessionTokenManager.getStripeSessionToken()))
    }

    /**
     * Header names and fixed values shared by every request this factory builds.
     */
    companion object {
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER_AUTH = "Bearer "
        private const val CLIENT_TRACE_ID = "X-Stripe-Client-Trace-Id"
        private const val CURRENT_STRIPE_VERSION = "2019-02-19"
        private const val STRIPE_USER_AGENT = "X-Stripe-Terminal-User-Agent"
        private const val STRIPE_VERSION = "Stripe-Version"
        private const val USER_AGENT = "User-Agent"
    }
}
