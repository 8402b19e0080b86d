/*
 * Checks how the API client turns HTTP replies and transport failures into TerminalException
 * codes. A JDK HttpServer on a free loopback port answers every path with whatever status and body
 * reply holds at that moment. Each test sets reply, and failure() then makes one
 * retrievePaymentIntent call and returns the exception that call must throw. The server is stopped
 * after each test.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.*
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The payments API client against a JDK HTTP server on loopback that answers with [reply]. */
class ApiClientTest {
    /**
     * Volatile because the server's handler thread reads the value while the test thread writes
     * it.
     */
    @Volatile private var reply = 200 to "{}"
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.port; a
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = reply
            val bytes = body.toByteArray()
            // For the empty body the length is 0, which makes the JDK server use chunked encoding;
            // closing the stream without writing anything ends that body empty.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * An AssertionError is not a TerminalException, so an unexpected success escapes the catch and
     * fails the test.
     */
    private fun failure(port: Int = server.address.port) = try {
        ApiClient("http://127.0.0.1:$port", OkHttpClient()).retrievePaymentIntent(RetrievePaymentIntentRequest("pi_1_secret_s", headersOf()))
        throw AssertionError("expected a failure")
    } catch (e: TerminalException) {
        e
    }

    @Test
    fun errorBodiesMapByTypeThenByCode() {
        val rows = mapOf(
            "402 card_error card_declined" to "PAYMENT_DECLINED_BY_STRIPE_API",
            "401 invalid_request_error api_key_expired" to "SESSION_EXPIRED",
            "402 card_error api_key_expired" to "SESSION_EXPIRED",
            "500 api_error other" to "STRIPE_API_ERROR"
        )
        // Each row splits into status, type and code. The decline_code "d" and message "msg" are
        // checked together with the code name, so "msg d" proves that both pass through. The rows
        // show that api_key_expired gives SESSION_EXPIRED even under card_error.
        for ((row, expected) in rows) {
            val (status, type, code) = row.split(' ')
            reply = status.toInt() to """{"error":{"type":"$type","code":"$code","decline_code":"d","message":"msg"}}"""
            val e = failure()
            assertEquals(row, expected to "msg d", e.errorCode.name to "${e.errorMessage} ${e.error?.declineCode}")
        }
    }

    @Test
    fun anUndecodableBodyIsADecodingError() {
        // A 200 status with truncated JSON is still expected to fail, as a decoding error.
        reply = 200 to """{"id": "pi_1", """
        assertEquals(STRIPE_API_RESPONSE_DECODING_ERROR, failure().errorCode)
    }

    @Test
    fun anEmptyErrorBodyIsAnApiError() {
        reply = 502 to ""
        assertEquals(STRIPE_API_ERROR to "Empty response received.", failure().let { it.errorCode to it.errorMessage })
    }

    @Test
    fun anIoFailureIsReportedAsATimeOut() {
        // The socket is closed when use ends, so connecting to its freed port is refused; that I/O
        // failure is expected to surface as REQUEST_TIMED_OUT.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(REQUEST_TIMED_OUT, failure(closedPort).errorCode)
    }
}
