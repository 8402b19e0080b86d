package com.stripe.stripeterminal.api

import com.google.gson.annotations.SerializedName

/**
 * A response from the Stripe API with an RPC session token
 */
class GeneratePosRpcSessionResponse {
    /**
     * Gson fills this field from the JSON key. It stays null when the key is absent.
     */
    @SerializedName("sdk_rpc_session_token")
    var rpcSessionToken: String? = null
        /**
         * Only deserialization sets the token, so callers can read it but cannot change it.
         */
        private set
}
