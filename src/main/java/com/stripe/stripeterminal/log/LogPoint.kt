package com.stripe.stripeterminal.log

import com.google.gson.annotations.SerializedName

/**
 * One log line inside a trace; offsetMs counts from the trace's start time.
 */
internal data class LogPoint(
    @SerializedName("message")
    val message: String?,

    @SerializedName("exception")
    val exception: String?,

    @SerializedName("log_level")
    val logLevel: LogLevel,

    @SerializedName("offset_ms")
    val offsetMs: Long
)
