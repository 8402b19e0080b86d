/*
 * Gson fills the three fields by reflection from the JSON keys named in @SerializedName. The
 * private setters stop other code from changing them, and an absent key leaves the field null.
 */
package com.stripe.stripeterminal.api

import com.google.gson.annotations.SerializedName

/**
 * The payments API's answer to a reader activation.
 */
class ActivateReaderResponse {
    @SerializedName("account_id")
    var accountId: String? = null
        private set

    @SerializedName("session_token")
    var stripeSessionToken: String? = null
        private set

    @SerializedName("reader_id")
    var readerId: String? = null
        private set
}
