package com.stripe.stripeterminal.log

import com.stripe.stripeterminal.SessionTokenManager
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import com.stripe.stripeterminal.model.internal.Clock
import com.stripe.stripeterminal.rpc.ReportEventRequest
import com.stripe.stripeterminal.rpc.ReportTraceRequest
import com.stripe.stripeterminal.rpc.RpcResponse
import com.stripe.stripeterminal.rpc.RpcService
import com.stripe.stripeterminal.storage.EventConverters
import com.stripe.stripeterminal.storage.EventEntity
import com.stripe.stripeterminal.storage.LogPointEntity
import com.stripe.stripeterminal.storage.TerminalDatabase
import com.stripe.stripeterminal.storage.TraceEntity

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Reports the stored traces and events to the telemetry service and clears their tables once it
 * accepted the report.
 * Rows survive a failed or refused report and go out again in a later round. Nothing is sent
 * until a reader connection has given the SDK an RPC session token.
 */
internal class LogFlusher(
    private val appInfo: ApplicationInformation,
    private val clock: Clock,
    private val rpcService: RpcService,
    private val sessionTokenManager: SessionTokenManager,
    private val delayMs: Long
) {
    @Volatile
    private var database: TerminalDatabase? = null

    private var scheduler: ScheduledExecutorService? = null

    /**
     * Runs [flush] every delayMs on a daemon thread of its own. Calling it again only switches
     * the database.
     */
    @Synchronized
    fun start(database: TerminalDatabase) {
        this.database = database
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "terminal-log-flusher").apply { isDaemon = true }
            }.apply {
                scheduleWithFixedDelay(::flushQuietly, delayMs, delayMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * One round, on the caller's thread: reports the stored traces, then the stored events, each
     * in one request. Does nothing before [start] or without an RPC session token.
     */
    @Synchronized
    fun flush() {
        val database = database ?: return
        val token = sessionTokenManager.rpcSessionToken ?: return
        flushTraces(database, token)
        flushEvents(database, token)
    }

    private fun flushTraces(database: TerminalDatabase, token: String) {
        // Read in one transaction, so each trace comes with all its points.
        val stored = database.runInTransaction(Callable {
            database.traceDao().getAll().map { trace ->
                StoredTrace(trace, database.logPointDao().getLogPointsForTrace(trace.id))
            }
        })
        if (stored.isEmpty()) {
            return
        }
        val request = ReportTraceRequest(
            appInfo,
            clock.currentTimeMillis(),
            token,
            stored.map { it.toTrace() }
        )
        if (accepted { rpcService.reportTrace(request) }) {
            database.runInTransaction(Runnable {
                database.logPointDao().deleteAll()
                database.traceDao().deleteAll()
            })
        }
    }

    private fun flushEvents(database: TerminalDatabase, token: String) {
        val stored: List<EventEntity> = database.eventDao().getAll()
        val converters = EventConverters()
        val events = stored.mapNotNull { converters.fromEntity(it) }
        if (events.isEmpty()) {
            return
        }
        val request = ReportEventRequest(appInfo, clock.currentTimeMillis(), token, events)
        if (accepted { rpcService.reportEvent(request) }) {
            database.eventDao().deleteAll()
        }
    }

    /**
     * A TerminalException (no connection, a bad answer) is expected while offline and is not
     * logged, since a log line here would land in the trace of whatever operation is running.
     */
    private fun accepted(report: () -> RpcResponse): Boolean = try {
        val response = report()
        response.rpcErrorCode == RpcResponse.RpcErrorCode.RPC_OK &&
            response.appErrorCode == RpcResponse.AppErrorCode.OK
    } catch (e: TerminalException) {
        false
    }

    /**
     * A failing round must not end the schedule, which stops at the first uncaught exception.
     */
    private fun flushQuietly() {
        try {
            flush()
        } catch (e: RuntimeException) {
            LOGGER.w(e)
        }
    }

    private class StoredTrace(val trace: TraceEntity, val points: List<LogPointEntity>) {
        fun toTrace() = Trace.recreateFromDb(
            startTimeMs = trace.startTimeMs,
            traceId = trace.id,
            method = trace.method,
            request = trace.request,
            accountId = trace.accountId,
            exception = trace.exception,
            response = trace.response,
            totalTimeMs = trace.totalTimeMs,
            logPoints = points.map {
                LogPoint(it.message, it.exception, it.logLevel, it.offsetMs)
            }.toTypedArray()
        )
    }

    companion object {
        private val LOGGER = Log.getLogger(LogFlusher::class.java)
    }
}
