/*
 * Builds the POST request that asks for an RPC session, describing the host device and app from an
 * ApplicationInformation in a nested form body. The device class is always sent as POS. Each other
 * field is added only when its string is non-empty, so blank values are left out rather than sent
 * as empty fields.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.internal.ApplicationInformation
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.RequestBody

/**
 * On the client-side, this request is used to generate RPC sessions.
 */
internal class GeneratePosRpcSessionRequest internal constructor(
    appInfo: ApplicationInformation,
    override val headers: Headers)
: ApiRequest() {

    override val method = Method.POST
    override val path = PATH

    override val body = buildBody(appInfo)

    /**
     * Nested keys use bracket notation, so pos_device_info[app_model][app_id] places app_id inside
     * app_model inside pos_device_info.
     */
    private fun buildBody(appInfo: ApplicationInformation): RequestBody {
        val body = FormBody.Builder()
        body.add("pos_device_info[device_class]", "POS")
        if (appInfo.deviceModel.isNotEmpty()) {
            body.add("pos_device_info[host_hw_version]", appInfo.deviceModel)
        }
        if (appInfo.deviceOsVersion.isNotEmpty()) {
            body.add("pos_device_info[host_os_version]", appInfo.deviceOsVersion)
        }
        if (appInfo.deviceUuid.isNotEmpty()) {
            body.add("pos_device_info[device_uuid]", appInfo.deviceUuid)
        }
        if (appInfo.appId.isNotEmpty()) {
            body.add("pos_device_info[app_model][app_id]", appInfo.appId)
        }
        if (appInfo.appVersion.isNotEmpty()) {
            body.add("pos_device_info[app_model][app_version]", appInfo.appVersion)
        }
        if (appInfo.deviceName.isNotEmpty()) {
            body.add("pos_device_info[hardware_model][pos_info][description]", appInfo.deviceName)
        }

        return body.build()
    }

    companion object {
        private const val PATH = "/v1/terminal/connection_tokens/generate_pos_rpc_session"
    }
}
