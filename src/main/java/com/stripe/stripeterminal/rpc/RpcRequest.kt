package com.stripe.stripeterminal.rpc

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import com.stripe.stripeterminal.model.internal.Base64Encoder
import com.stripe.stripeterminal.model.internal.DeviceInfo
import com.stripe.stripeterminal.model.internal.VersionInfo

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The subclass of [RpcRequest] will assemble the POST request containing all the data
 * necessary to call the /GatorService/ rpc. However, the base class
 * [RpcRequest] defines the structure the json in the POST body needs.
 */
internal abstract class RpcRequest(
    private val baseUrl: String,
    private val service: String,
    private val method: String,
    private val sessionToken: String?,

    val appInfo: ApplicationInformation,

    private val currentTimeMs: Long
) {

    /**
     * Implement this method to build up the Content portion of the POST /GatorService/ request.
     * Note: this content will be automatically base64-encoded when calling [toRequest].
     *
     * @return An instance of [RpcContent]
     */
    internal abstract fun buildContent(): RpcContent

    // Fields without @SerializedName are written under their Kotlin names, e.g. id and content.
    private data class RpcPayload(
        private val id: String,
        private val service: String,
        private val method: String,

        @SerializedName("request_type")
        private val requestType: String,

        private val content: String,

        @SerializedName("version_info")
        private val versionInfo: VersionInfo,

        @SerializedName("device_info")
        private val deviceInfo: DeviceInfo,

        @SerializedName("session_token")
        private val sessionToken: String?
    )

    private fun buildPayload(encoder: Base64Encoder): RpcPayload {
        // The id is the construction time in milliseconds, so two requests created in the same
        // millisecond share it.
        return RpcPayload(
            currentTimeMs.toString(),
            service,
            method,
            "STANDARD",
            encoder.encode(GsonProvider.instance.toJson(buildContent())),
            buildVersionInfo(),
            buildDeviceInfo(),
            sessionToken
        )
    }

    /**
     * Converts the arguments passed in the constructor as well as the base64-encoded
     * content, as returned from [buildContent] into a properly formatted
     * POST request
     *
     * @return POST request to <baseUrl>/<service>
     */
    fun toRequest(encoder: Base64Encoder): Request {
        // buildContent runs again on every call, so repeated calls re-read the subclass data.
        val requestBody =
            GsonProvider.instance.toJson(buildPayload(encoder)).toRequestBody("application/json; charset=utf-8".toMediaType())
        return Request.Builder()
            .url("$baseUrl/$service")
            .post(requestBody)
            .build()
    }

    private fun buildDeviceInfo(): DeviceInfo {
        return DeviceInfo.posInfo(appInfo)
    }

    private fun buildVersionInfo(): VersionInfo {
        return VersionInfo(appInfo)
    }

    // Being inner, each content instance is bound to the request that created it.
    internal abstract inner class RpcContent
}
