/*
 * Builds the form-encoded POST that activates a card reader at the connection-token activation
 * endpoint, combining fields from the Reader with point-of-sale details from
 * ApplicationInformation. The body is built once, when the object is constructed, and
 * ApiClient.activateReader sends it and decodes the reply as an ActivateReaderResponse. The caller
 * supplies the headers unchanged.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import okhttp3.FormBody
import okhttp3.Headers

class ActivateReaderRequest(
    val reader: Reader,
    appInfo: ApplicationInformation,
    override val headers: Headers
) : ApiRequest() {
    override val path = PATH
    override val method = Method.POST
    /**
     * Evaluated in the initializer, so the form reflects the reader and appInfo values as they
     * were at construction time.
     */
    override val body = buildBody(reader, appInfo)

    private fun buildBody(
        reader: Reader,
        appInfo: ApplicationInformation
    ) = FormBody.Builder().apply {
        // The serial number fills both device_serial_number and, further down,
        // reader[device_uuid]; when it is null, both fields are left out.
        reader.serialNumber?.let {
            add("device_serial_number", it)
        }
        add("device_type", reader.deviceType.deviceName)

        // Each ApplicationInformation field is added only when it is non-empty, so blank values
        // never reach the form.
        if (appInfo.appId.isNotEmpty()) {
            add("pos_device_info[app_model][app_id]", appInfo.appId)
        }

        if (appInfo.appVersion.isNotEmpty()) {
            add("pos_device_info[app_model][app_version]", appInfo.appVersion)
        }

        // The POS device class is always sent, even when every optional pos_device_info field
        // above was skipped.
        add("pos_device_info[device_class]", POS)

        if (appInfo.deviceUuid.isNotEmpty()) {
            add("pos_device_info[device_uuid]", appInfo.deviceUuid)
        }

        if (appInfo.deviceName.isNotEmpty()) {
            add("pos_device_info[hardware_model][pos_info][description]", appInfo.deviceName)
        }

        if (appInfo.deviceModel.isNotEmpty()) {
            add("pos_device_info[host_hw_version]", appInfo.deviceModel)
        }

        if (appInfo.deviceOsVersion.isNotEmpty()) {
            add("pos_device_info[host_os_version]", appInfo.deviceOsVersion)
        }

        if (appInfo.clientType.isNotEmpty()) {
            add("pos_version_info[client_type]", appInfo.clientType)
        }

        if (appInfo.clientVersion.isNotEmpty()) {
            add("pos_version_info[client_version]", appInfo.clientVersion)
        }

        // The reader's app_id is always the fixed FIRMWARE_CONFIG_KEY, and its app_version comes
        // from softwareVersion.
        add("reader[app_model][app_id]", FIRMWARE_CONFIG_KEY)
        add("reader[app_model][app_version]", reader.softwareVersion)
        add("reader[device_class]", READER)

        reader.serialNumber?.let {
            add("reader[device_uuid]", it)
        }

        // Simulated readers nest the hardware model under simulated_hardware and report SIMULATED
        // as host_hw_version. Physical readers send hardwareVersion only when it is non-null.
        if (reader.isSimulated) {
            add("reader[hardware_model][simulated_hardware][bbpos_hardware]", CHIPPER2X)
            add("reader[host_hw_version]", SIMULATED)
        } else {
            add("reader[hardware_model][bbpos_hardware]", CHIPPER2X)
            reader.hardwareVersion?.let {
                add("reader[host_hw_version]", it)
            }
        }

        add("reader[pos_device_id]", "")

        // Sent only when the reader reports a key id.
        reader.keyId?.let {
            add("reported_reader_config[key_id]", it)
        }
    }.build()

    companion object {
        private const val CHIPPER2X = "CHIPPER2X"
        private const val FIRMWARE_CONFIG_KEY = "firmware-config-key"
        private const val PATH = "/v1/terminal/connection_tokens/activate"
        private const val POS = "POS"
        private const val READER = "READER"
        private const val SIMULATED = "simulated"
    }
}
