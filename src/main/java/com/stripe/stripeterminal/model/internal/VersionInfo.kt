/*
 * Copies client type and version from the app info into fields serialized as client_type and
 * client_version.
 */
package com.stripe.stripeterminal.model.internal

import com.google.gson.annotations.SerializedName

class VersionInfo(appInfo: ApplicationInformation) {
    @SerializedName("client_type")
    private val clientType: String = appInfo.clientType

    @SerializedName("client_version")
    private val clientVersion: String = appInfo.clientVersion
}
