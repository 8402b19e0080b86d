/*
 * Gson reads the body into InnerError. The public properties read through it, and all of them are
 * null when the body has no error object.
 */
package com.stripe.stripeterminal.api

import com.google.gson.annotations.SerializedName

/**
 * The payments API's error body, {"error": {...}}.
 */
class ApiError internal constructor(private val error: InnerError?) {
    val type: ApiErrorType? get() = error?.type
    val code: String? get() = error?.code
    val declineCode: String? get() = error?.declineCode
    val message: String? get() = error?.message
    val param: String? get() = error?.param
}

enum class ApiErrorType {
    @SerializedName("api_error")
    API_ERROR,
    @SerializedName("authentication_error")
    AUTHENTICATION_ERROR,
    @SerializedName("card_error")
    CARD_ERROR,
    @SerializedName("invalid_request_error")
    INVALID_REQUEST_ERROR
}
