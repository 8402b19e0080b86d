/*
 * Collects the host app's package name and version and the device's Android ID, device, model and
 * OS release into one value. The client type and version default to fixed constants.
 */
package com.stripe.stripeterminal.model.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * The app and the device the library runs in, as sent to the payments API and the telemetry
 * service.
 */
class ApplicationInformation(
    val appId: String,
    val appVersion: String,
    val deviceUuid: String,
    val deviceName: String,
    val deviceModel: String,
    val deviceOsVersion: String,
    val clientType: String = CLIENT_TYPE,
    val clientVersion: String = CLIENT_VERSION
) {
    companion object {
        private const val CLIENT_TYPE = "android"
        private const val CLIENT_VERSION = "1.0.0"

        @JvmStatic
        fun create(context: Context): ApplicationInformation {
            // An unknown package name gives a null version instead of throwing. The null then
            // becomes an empty string below.
            val appVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            // Each platform value that may be null falls back to an empty string, so every field
            // is non-null. ANDROID_ID fills the device UUID.
            return ApplicationInformation(
                appId = context.packageName,
                appVersion = appVersion ?: "",
                deviceUuid = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: "",
                deviceName = Build.DEVICE ?: "",
                deviceModel = Build.MODEL ?: "",
                deviceOsVersion = Build.VERSION.RELEASE ?: ""
            )
        }
    }
}
