/*
 * Executes ApiRequest objects through one shared OkHttpClient against a fixed base URL, turning
 * each response into a typed model or a TerminalException. Every endpoint method follows the same
 * path: it logs, calls sendRequest, then calls decodeResponse with the class it expects, so the
 * methods differ only in request type and result class. sendRequest turns transport IOExceptions
 * into REQUEST_TIMED_OUT. decodeResponse parses success bodies with the shared Gson instance and
 * error bodies as ApiError, and createTerminalException then picks the error code. Calls use
 * execute(), so each one blocks its calling thread until the response arrives.
 */
package com.stripe.stripeterminal.api

import com.google.gson.JsonSyntaxException
import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.PaymentMethod
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Response

@Singleton
class ApiClient @Inject constructor(
    private val baseUrl: String,
    private val client: OkHttpClient
) {
    @Throws(TerminalException::class)
    fun activateReader(
        request: ActivateReaderRequest
    ): ActivateReaderResponse {
        LOGGER.d("activateReader")
        // Any transport failure is thrown from here as a TerminalException, before decoding is
        // attempted.
        val response = sendRequest(request)
        return decodeResponse(response, ActivateReaderResponse::class.java)
    }

    @Throws(TerminalException::class)
    fun cancelPaymentIntent(
        request: CancelPaymentIntentRequest
    ): PaymentIntent {
        LOGGER.d("cancelPaymentIntent")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentIntent::class.java)
    }

    @Throws(TerminalException::class)
    fun confirmPaymentIntent(
        request: ConfirmPaymentIntentRequest
    ): PaymentIntent {
        LOGGER.d("processPayment")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentIntent::class.java)
    }

    @Throws(TerminalException::class)
    fun createCardPaymentMethod(
        request: CreateCardPaymentMethodRequest
    ): PaymentMethod {
        LOGGER.d("createCardPaymentMethod")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentMethod::class.java)
    }

    @Throws(TerminalException::class)
    internal fun createPaymentIntent(
        request: CreatePaymentIntentRequest
    ): PaymentIntent {
        LOGGER.d("createPaymentIntent")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentIntent::class.java)
    }

    @Throws(TerminalException::class)
    internal fun detachPaymentMethod(
        request: DetachPaymentMethodRequest
    ): PaymentMethod {
        LOGGER.d("detachPaymentMethod")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentMethod::class.java)
    }

    @Throws(TerminalException::class)
    internal fun generatePosSdkSession(
        request: GeneratePosRpcSessionRequest
    ): GeneratePosRpcSessionResponse {
        LOGGER.d("generatePosRpcSession")
        val response = sendRequest(request)
        return decodeResponse(response, GeneratePosRpcSessionResponse::class.java)
    }

    @Throws(TerminalException::class)
    internal fun retrievePaymentIntent(
        request: RetrievePaymentIntentRequest
    ): PaymentIntent {
        LOGGER.d("retrievePaymentIntent")
        val response = sendRequest(request)
        return decodeResponse(response, PaymentIntent::class.java)
    }

    @Throws(TerminalException::class)
    private fun sendRequest(request: ApiRequest): Response {
        // Any IOException raised by execute(), whether a refused connection, a DNS failure or a
        // real timeout, is reported as REQUEST_TIMED_OUT.
        try {
            return client.newCall(request.toRequest(baseUrl)).execute()
        } catch (e: IOException) {
            throw TerminalException(
                errorCode = TerminalErrorCode.REQUEST_TIMED_OUT,
                errorMessage = "Stripe API request timed out."
            )
        }
    }

    @Throws(TerminalException::class)
    private fun <T> decodeResponse(response: Response, clazz: Class<T>): T {
        return try {
            // Reads the whole body into a string once, and the later parsing works only from this
            // string. A missing body is reported as a STRIPE_API_ERROR.
            val body = response.body?.string()
                ?: throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Empty response received.")

            // Logs the server's request-id header for tracing; if the header is absent, null is
            // logged.
            LOGGER.i(null, "api_request_id", response.header(REQUEST_ID))

            // isSuccessful covers HTTP 2xx codes; only those bodies are parsed as the caller's
            // result type.
            if (response.isSuccessful) {
                GsonProvider.instance.fromJson(body, clazz)
            } else {
                // An empty error body parses to null and is reported as an empty response.
                val error = GsonProvider.instance.fromJson(body, ApiError::class.java)
                    ?: throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Empty response received.")
                LOGGER.d(body)
                // The error type only chooses the fallback code. For example, a card_error whose
                // code is api_key_expired still becomes SESSION_EXPIRED, because
                // createTerminalException checks the code first.
                if (error.type == ApiErrorType.CARD_ERROR) {
                    throw createTerminalException(
                        error,
                        TerminalErrorCode.PAYMENT_DECLINED_BY_STRIPE_API
                    )
                } else {
                    throw createTerminalException(error, TerminalErrorCode.STRIPE_API_ERROR)
                }
            }
        } catch (e: JsonSyntaxException) {
            throw TerminalException(
                TerminalErrorCode.STRIPE_API_RESPONSE_DECODING_ERROR,
                "Failed to decode Stripe API response."
            )
        } catch (e: IOException) {
            throw TerminalException(
                TerminalErrorCode.STRIPE_API_RESPONSE_DECODING_ERROR,
                "Failed to decode Stripe API response."
            )
        }
    }

    private fun createTerminalException(
        error: ApiError,
        defaultCode: TerminalErrorCode
    ): TerminalException {
        // Only these three API error codes are mapped. Any other code, including an absent one,
        // keeps the defaultCode that decodeResponse chose from the error type.
        val errorCode = when (error.code) {
            API_SESSION_EXPIRED -> TerminalErrorCode.SESSION_EXPIRED
            UNSUPPORTED_READER_VERSION -> TerminalErrorCode.UNSUPPORTED_READER_VERSION
            UNSUPPORTED_SDK_VERSION -> TerminalErrorCode.UNSUPPORTED_SDK
            else -> defaultCode
        }

        // The server's message and the whole ApiError travel with the exception, so callers can
        // inspect the original fields.
        return TerminalException(
            errorCode = errorCode,
            errorMessage = error.message,
            error = error
        )
    }

    companion object {
        private val LOGGER = Log.getLogger(ApiClient::class.java)

        /**
         * Name of the response header that carries the server-side request id logged in
         * decodeResponse.
         */
        private const val REQUEST_ID = "request-id"

        /**
         * API error code strings that createTerminalException matches exactly.
         */
        private const val API_SESSION_EXPIRED = "api_key_expired"
        private const val UNSUPPORTED_SDK_VERSION = "terminal_unsupported_sdk_version"
        private const val UNSUPPORTED_READER_VERSION = "terminal_unsupported_reader_version"
    }
}
