/*
 * Holds a GatorService reply as filled in by JSON deserialization: callers read the two error
 * codes, while the other fields stay private.
 */
package com.stripe.stripeterminal.rpc

import com.google.gson.annotations.SerializedName

internal class RpcResponse {
    /**
     * Null until set from app_error_code; only this class can assign it.
     */
    @SerializedName("app_error_code")
    var appErrorCode: AppErrorCode? = null
        private set

    private var content: String? = null

    private var error: String? = null

    @SerializedName("request_id")
    private var requestId: String? = null

    /**
     * Transport-level status, kept apart from the application status above; null when the reply
     * omits it.
     */
    @SerializedName("rpc_error_code")
    var rpcErrorCode: RpcErrorCode? = null
        private set

    /**
     * Constants match the reply's strings by name, so renaming one changes what it matches.
     */
    enum class RpcErrorCode {
        UNKNOWN_RPC_ERROR,
        RPC_OK,
        RPC_ERROR,
        NETWORK_UNAVAILABLE,
        SERVER_UNRESOLVABLE,
        SERVER_UNREACHABLE,
        BAD_REQUEST,
        BAD_RESPONSE,
        TIMEOUT,
        RETRY,
        SERVER_BUSY
    }

    enum class AppErrorCode {
        UNKNOWN_APPLICATION_ERROR,
        OK,
        LOCK_RESOURCES_EXCEPTION,
        INVALID_LOAD_ID,
        ILLEGAL_STATE,
        AUTHENTICATION_FAILURE,
        INVALID_SESSION_TOKEN,
        SHORT_LIVED_SESSION,
        UNAUTHORIZED,
        INVALID_REQUEST,
        INVALID_RESPONSE,
        ILLEGAL_VERSION,
        SERVER_ERROR,
        HEALTH_FAILURE,
        UNREACHABLE_ENDPOINT,
        INVALID_CONFIG,
        PERSISTER_FAILURE,
        MONGO_SOCKET_FAILURE,
        MERGE_ACCOUNT_FAILURE,
        INTERRUPTED
    }
}
