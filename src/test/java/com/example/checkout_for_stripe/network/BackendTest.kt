/*
 * Checks how TokenProvider and ApiClient fail when the backend does. Each test swaps
 * ApiClient.BASE_URL, and tearDown restores it and stops the loopback HttpServer. That server
 * answers every path with 400 and records the path.
 */
package com.example.checkout_for_stripe.network

import com.stripe.stripeterminal.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.model.external.ConnectionTokenException
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The merchant backend failing: nothing listening, or a 4xx from a JDK HTTP server on loopback. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Every path the server received, in arrival order, so a test can assert which endpoints were
     * hit.
     */
    private val paths = mutableListOf<String>()
    private val baseUrl = ApiClient.BASE_URL
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            paths += exchange.requestURI.path
            // A response length of -1 sends the 400 with no body.
            exchange.sendResponseHeaders(400, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() { server.stop(0); ApiClient.BASE_URL = baseUrl }

    /** The failure TokenProvider hands the terminal's callback. */
    private fun tokenFailure(): ConnectionTokenException {
        // This relies on fetchConnectionToken calling back before it returns. If no failure
        // arrived by then, failure!! throws a NullPointerException; a success throws an
        // AssertionError from the callback.
        var failure: ConnectionTokenException? = null
        TokenProvider().fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) = throw AssertionError("token $token")
            override fun onFailure(e: ConnectionTokenException) { failure = e }
        })
        return failure!!
    }

    @Test
    fun nothingListeningReachesOnFailure() {
        // The socket is closed after use, so the port is free and nothing listens on it.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ApiClient.BASE_URL = "http://127.0.0.1:$port"
        // A refused connection reaches onFailure with an IOException as the cause.
        // capturePaymentIntent throws the same exception type.
        assertTrue(tokenFailure().cause is IOException)
        assertThrows(ConnectionTokenException::class.java) { ApiClient.capturePaymentIntent("pi_1") }
    }

    @Test
    fun aClientErrorReachesOnFailure() {
        ApiClient.BASE_URL = "http://127.0.0.1:${server.address.port}"
        // A 400 produces each call's own message rather than an IO cause. The token failure starts
        // with "Creating connection token failed", and the capture says "Failed to process
        // payment".
        assertTrue(tokenFailure().message!!.startsWith("Creating connection token failed"))
        val capture = assertThrows(ConnectionTokenException::class.java) { ApiClient.capturePaymentIntent("pi_1") }
        assertEquals("Failed to process payment", capture.message)
        // Both requests reached the server in call order, so each failure came from the response
        // and not from connecting.
        assertEquals(listOf("/getTerminalConnectionToken", "/capturePaymentIntent"), paths)
    }
}
