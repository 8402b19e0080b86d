/*
 * Builds the GatorService reportTrace call: each trace is wrapped with the device UUID and an
 * Android role, and RpcRequest serializes and base64-encodes the wrapper list into the POST body.
 */
package com.stripe.stripeterminal.rpc

import com.google.common.collect.Lists
import com.google.common.annotations.VisibleForTesting
import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.log.Trace
import com.stripe.stripeterminal.model.internal.ApplicationInformation

internal class ReportTraceRequest(
    appInfo: ApplicationInformation,
    currentTimeMs: Long,
    sessionToken: String?,
    @get:VisibleForTesting val traces: List<Trace>
) :
    RpcRequest(BASE_URL, SERVICE, METHOD, sessionToken, appInfo, currentTimeMs) {
    /**
     * Called from buildPayload on each toRequest, so fresh wrappers are built per request.
     */
    override fun buildContent(): RpcContent {
        return RpcTraceContent(traces)
    }

    inner class ProxyTrace(var trace: Trace) {
        /**
         * Taken from the outer request's appInfo when the wrapper is made.
         */
        @SerializedName("origin_id")
        var originId: String? = appInfo.deviceUuid

        @SerializedName("origin_role")
        val originRole: String = "terminal-android"
    }

    inner class RpcTraceContent(traces: List<Trace>) :
        RpcContent() {
        @SerializedName("proxy_traces")
        var proxyTraces: Array<ProxyTrace>

        init {
            // Keeps the input order; an empty list gives an empty proxy_traces array.
            val proxy = Lists.newArrayList<ProxyTrace>()
            for (trace in traces) {
                proxy.add(ProxyTrace(trace))
            }
            proxyTraces = proxy.toTypedArray()
        }
    }

    companion object {
        /**
         * Reread on every access; the stripe.gator.url system property overrides the default.
         */
        private val BASE_URL: String
            get() = System.getProperty("stripe.gator.url", "https://gator.stripe.com:443/protojsonservice")
        private const val SERVICE = "GatorService"
        private const val METHOD = "reportTrace"
    }
}
