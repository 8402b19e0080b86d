/*
 * Builds the GatorService reportEvent call: each event is wrapped with the device UUID and an
 * Android role, and RpcRequest serializes and base64-encodes the wrapper list into the POST body.
 */
package com.stripe.stripeterminal.rpc

import com.google.common.collect.Lists
import com.google.common.annotations.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.log.Event
import com.stripe.stripeterminal.model.internal.ApplicationInformation

internal class ReportEventRequest(
    appInfo: ApplicationInformation,
    currentTimeMs: Long,
    sessionToken: String?,
    @get:VisibleForTesting val events: List<Event>
) :
    RpcRequest(BASE_URL, SERVICE, METHOD, sessionToken, appInfo, currentTimeMs) {
    /**
     * Called from buildPayload on each toRequest, so fresh wrappers are built per request.
     */
    override fun buildContent(): RpcContent {
        return RpcEventContent(events)
    }

    inner class ProxyEvent(var event: Event) {
        @SerializedName("origin_id")
        val originId: String? = appInfo.deviceUuid

        @SerializedName("origin_role")
        val originRole: String = "terminal-android"
    }

    inner class RpcEventContent(events: List<Event>) :
        RpcContent() {
        @SerializedName("proxy_events")
        var proxyEvents: Array<ProxyEvent>

        init {
            // Keeps the input order; an empty list gives an empty proxy_events array.
            val proxy = Lists.newArrayList<ProxyEvent>()
            for (event in events) {
                proxy.add(ProxyEvent(event))
            }
            proxyEvents = proxy.toTypedArray()
        }
    }

    companion object {
        /**
         * Reread on every access; the stripe.gator.url system property overrides the default.
         */
        private val BASE_URL: String
            get() = System.getProperty("stripe.gator.url", "https://gator.stripe.com:443/protojsonservice")
        private const val SERVICE = "GatorService"
        private const val METHOD = "reportEvent"
    }
}
