/*
 * Checks that an event report is sent as JSON whose content field is Base64-encoded JSON, and that
 * a failed RPC call closes its response body.
 */
package com.stripe.stripeterminal.rpc

import com.google.gson.JsonParser
import com.stripe.stripeterminal.dagger.EncoderModule
import com.stripe.stripeterminal.log.Event
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.STRIPE_API_ERROR
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RpcRequestTest {
    private val appInfo = ApplicationInformation("app", "1", "uuid", "dev", "model", "14")

    @Test
    fun thePayloadCarriesTheContentAsBase64Json() {
        val request = ReportEventRequest(appInfo, 1234, "rpc_tok", listOf(Event.create("CONNECTED", "connection_status", "Terminal", 5)))
            .toRequest(EncoderModule().provideBase64Encoder())
        // The body is written into an okio Buffer and parsed, so the test sees exactly the bytes
        // that would be sent.
        val payload = JsonParser.parseString(Buffer().also { request.body!!.writeTo(it) }.readUtf8()).asJsonObject
        assertEquals(listOf("reportEvent", "rpc_tok"), listOf("method", "session_token").map { payload[it].asString })
        val content = String(Base64.getDecoder().decode(payload["content"].asString))
        // Each event is wrapped in proxy_events; origin_id comes from the third field of the
        // application information ("uuid"), and start_time_ms is the 5 given to Event.create.
        assertEquals("""{"proxy_events":[{"event":{"event":"CONNECTED","scope":"connection_status",""" +
            """"domain":"Terminal","start_time_ms":5},"origin_id":"uuid","origin_role":"terminal-android"}]}""", content)
    }

    @Test
    fun aFailedCallReleasesItsResponse() {
        var closed = false
        // Closing the body source only sets the flag, so the test can see whether the service
        // released the response.
        val body = object : ForwardingSource(Buffer().writeUtf8("{}")) { override fun close() { closed = true } }.buffer()
        // The interceptor answers with a 503 built in memory, so no request goes out over the
        // network; the declared length 2 matches "{}".
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("")
                .body(body.asResponseBody(null, 2)).build()
        }.build()
        val e = assertThrows(TerminalException::class.java) {
            RpcService(client, EncoderModule().provideBase64Encoder()).reportEvent(ReportEventRequest(appInfo, 1234, "rpc_tok", listOf()))
        }
        // A 503 status is expected to become STRIPE_API_ERROR, with the body closed before the
        // exception reaches the caller.
        assertEquals(STRIPE_API_ERROR, e.errorCode)
        assertTrue(closed)
    }
}
