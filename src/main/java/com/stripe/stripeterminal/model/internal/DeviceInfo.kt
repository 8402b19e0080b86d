/*
 * Builds a device description in two shapes. posInfo copies the host device's fields from
 * ApplicationInformation, and readerInfo describes a connected Reader.
 */
package com.stripe.stripeterminal.model.internal

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.model.external.Reader

/**
 * Describes the POS device or the connected reader in request headers and RPC payloads.
 */
class DeviceInfo private constructor(
    @SerializedName("device_class") val deviceClass: String,
    @SerializedName("device_uuid") val deviceUuid: String?,
    @SerializedName("host_hw_version") val hostHwVersion: String?,
    @SerializedName("host_os_version") val hostOsVersion: String?,
    @SerializedName("app_version") val appVersion: String?
) {
    companion object {
        @JvmStatic
        fun posInfo(appInfo: ApplicationInformation) = DeviceInfo(
            "POS",
            appInfo.deviceUuid,
            appInfo.deviceModel,
            appInfo.deviceOsVersion,
            appInfo.appVersion
        )

        @JvmStatic
        fun readerInfo(reader: Reader?): DeviceInfo? = reader?.let {
            DeviceInfo("READER", it.serialNumber, it.hardwareVersion, null, it.softwareVersion)
        }
    }
}
