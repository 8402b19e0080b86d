/*
 * Holds one telemetry event that Gson serializes under snake_case keys, and copies it field for
 * field into the EventEntity row used for storage.
 */
package com.stripe.stripeterminal.log

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.storage.EventEntity

internal class Event private constructor(
    @SerializedName("event")
    val event: String,

    @SerializedName("scope")
    val scope: String,

    @SerializedName("domain")
    val domain: String,

    @SerializedName("start_time_ms")
    val startTimeMs: Long
) {
    fun toEntity() = EventEntity(
        event = event,
        scope = scope,
        domain = domain,
        startTimeMs = startTimeMs
    )

    /**
     * With the constructor private, create is the only way to build an Event.
     */
    companion object {
        fun create(event: String, scope: String, domain: String, startTimeMs: Long) =
            Event(event, scope, domain, startTimeMs)
    }
}
