package com.stripe.stripeterminal.rpc

import com.google.gson.JsonParser
import com.stripe.stripeterminal.dagger.EncoderModule
import com.stripe.stripeterminal.log.Event
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import java.util.Base64
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class RpcRequestTest {
    @Test
    fun thePayloadCarriesTheContentAsBase64Json() {
        val appInfo = ApplicationInformation("app", "1", "uuid", "dev", "model", "14")
        val request = ReportEventRequest(appInfo, 1234, "rpc_tok", listOf(Event.create("CONNECTED", "connection_status", "Terminal", 5)))
            .toRequest(EncoderModule().provideBase64Encoder())
        val payload = JsonParser.parseString(Buffer().also { request.body!!.writeTo(it) }.readUtf8()).asJsonObject
        assertEquals(listOf("reportEvent", "rpc_tok"), listOf("method", "session_token").map { payload[it].asString })
        val content = String(Base64.getDecoder().decode(payload["content"].asString))
        assertEquals("""{"proxy_events":[{"event":{"event":"CONNECTED","scope":"connection_status",""" +
            """"domain":"Terminal","start_time_ms":5},"origin_id":"uuid","origin_role":"terminal-android"}]}""", content)
    }
}
