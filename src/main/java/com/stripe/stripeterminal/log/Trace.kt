/*
 * Records one SDK request and its timeline as a serializable trace. create stamps the start time,
 * stores the request as JSON and logs a canonical INFO point. log then appends points timed from
 * that start, and close stores the response JSON, any escaped error text, a snapshot of the points
 * and the total duration. toEntity and toLogPointEntities turn the trace into storage rows joined
 * by its id, while recreateFromDb rebuilds one from stored columns, placing the points in traces
 * rather than in the live list.
 */
package com.stripe.stripeterminal.log

import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.storage.LogPointEntity
import com.stripe.stripeterminal.storage.TraceEntity

internal class Trace(
    @SerializedName("start_time_ms") private val startTimeMs: Long,
    traceIdPrefix: String = "",
    traceId: String?,
    private val method: String,
    private val request: String,
    account: String?,
    private var exception: String? = null,
    private var response: String? = null,
    @SerializedName("total_time_ms") private var totalTimeMs: Long? = null,
    private var traces: Array<LogPoint>? = null
) {
    companion object {
        private const val UNKNOWN = "Unknown"
        private const val CANONICAL_LINE = "CANONICAL-POS-ANDROID-LINE"

        fun create(
            currentTimeMs: Long,
            request: SdkRequest,
            accountId: String?,
            traceIdPrefix: String
        ) = Trace(
            startTimeMs = currentTimeMs,
            traceIdPrefix = traceIdPrefix,
            traceId = null,
            method = request.method,
            request = GsonProvider.instance.toJson(request),
            account = accountId
        ).apply { log(CANONICAL_LINE, null, LogLevel.INFO, currentTimeMs) }

        /**
         * Rebuilds a stored trace; the trace id prefix falls back to its default.
         */
        fun recreateFromDb(
            startTimeMs: Long,
            traceId: String?,
            method: String,
            request: String,
            accountId: String?,
            exception: String?,
            response: String?,
            totalTimeMs: Long?,
            logPoints: Array<LogPoint>
        ) = Trace(
            startTimeMs,
            traceId = traceId,
            method = method,
            request = request,
            account = accountId,
            exception = exception,
            response = response,
            totalTimeMs = totalTimeMs,
            traces = logPoints
        )
    }

    private val service: String = "Terminal"
    @SerializedName("account_id")
    private val accountId: String = account ?: UNKNOWN
    /**
     * A stored id is kept as is; otherwise one is built from the method, the prefix, a fixed zero
     * run and the start time, e.g. method charge, prefix 0123456789 and start 1000 give
     * charge!012345678900001000.
     */
    val id: String = traceId ?: createTraceId(traceIdPrefix, startTimeMs)

    /**
     * Gson skips this field; the serialized trace carries its points through traces, which close
     * fills from this list.
     */
    @Transient
    private val logPointsList: MutableList<LogPoint> = mutableListOf()

    private fun createTraceId(traceIdPrefix: String, currentTimeMs: Long): String =
        "$method!$traceIdPrefix" + "0000${currentTimeMs}"

    /**
     * Each point's offset is measured from the trace start, so a call at 1500 on a trace started
     * at 1000 stores 500.
     */
    fun log(message: String?, throwable: Throwable?, logLevel: LogLevel, currentTimeMs: Long) {
        logPointsList.add(
            LogPoint(
                message = message,
                exception = android.util.Log.getStackTraceString(throwable),
                logLevel = logLevel,
                offsetMs = currentTimeMs - startTimeMs
            )
        )
    }

    fun close(response: SdkResponse, currentTimeMs: Long) {
        this.response = GsonProvider.instance.toJson(response)
        // Only a response that carries an exception sets this; otherwise any earlier value stays.
        response.exception?.let {
            exception = Log.escape("${it.errorCode}: ${it.errorMessage}")
        }
        // Copies the points as they are at close time; points logged later still reach
        // toLogPointEntities but not traces.
        traces = logPointsList.toTypedArray()
        totalTimeMs = currentTimeMs - startTimeMs
    }

    fun toEntity() = TraceEntity(
        startTimeMs = startTimeMs,
        id = id,
        method = method,
        request = request,
        accountId = accountId,
        exception = exception,
        totalTimeMs = totalTimeMs,
        response = response
    )

    fun toLogPointEntities(): List<LogPointEntity> = logPointsList.map { logPoint ->
        LogPointEntity(
            message = logPoint.message,
            exception = logPoint.exception,
            logLevel = logPoint.logLevel,
            offsetMs = logPoint.offsetMs,
            traceId = id
        )
    }
}
