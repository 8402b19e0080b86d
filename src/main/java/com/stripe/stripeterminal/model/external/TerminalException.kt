/*
 * Defines the one exception type that terminal calls report. It carries a TerminalErrorCode, a
 * message that is also passed to Exception as the Throwable message, and the ApiError when the
 * payments API returned one.
 */
package com.stripe.stripeterminal.model.external

import com.stripe.stripeterminal.api.ApiError

/**
 * The error every terminal call reports: a code, a message, and the API's error when the payments
 * API gave one.
 */
class TerminalException @JvmOverloads constructor(
    val errorCode: TerminalErrorCode,
    val errorMessage: String?,
    val error: ApiError? = null
) : Exception(errorMessage) {

    /**
     * The codes come from several sources: Bluetooth and location, card reads, reader software
     * updates, the payments API and the SDK itself. SdkResponse records a code through toString,
     * which is the constant's name.
     */
    enum class TerminalErrorCode {
        ALREADY_CONNECTED_TO_READER,
        BLUETOOTH_DISCONNECTED,
        BLUETOOTH_ERROR,
        BLUETOOTH_PERMISSION_DENIED,
        BLUETOOTH_SCAN_TIMED_OUT,
        CANCELED,
        CANCEL_FAILED,
        CARD_INSERT_NOT_READ,
        CARD_READ_TIMED_OUT,
        CARD_REMOVED,
        CARD_SWIPE_NOT_READ,
        INVALID_CLIENT_SECRET,
        LOCATION_SERVICES_DISABLED,
        NOT_CONNECTED_TO_READER,
        PAYMENT_DECLINED_BY_READER,
        PAYMENT_DECLINED_BY_STRIPE_API,
        PROCESS_INVALID_PAYMENT_INTENT,
        READER_BUSY,
        READER_COMMUNICATION_ERROR,
        READER_SOFTWARE_UPDATE_FAILED,
        READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW,
        READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED,
        READER_SOFTWARE_UPDATE_FAILED_READER_ERROR,
        READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR,
        REQUEST_TIMED_OUT,
        SESSION_EXPIRED,
        STRIPE_API_ERROR,
        STRIPE_API_RESPONSE_DECODING_ERROR,
        UNEXPECTED_SDK_ERROR,
        UNSUPPORTED_OPERATION,
        UNSUPPORTED_READER_VERSION,
        UNSUPPORTED_SDK
    }
}
