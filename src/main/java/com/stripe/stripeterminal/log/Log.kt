package com.stripe.stripeterminal.log

import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.Clock
import com.stripe.stripeterminal.storage.LogPointEntity
import com.stripe.stripeterminal.storage.TerminalDatabase
import com.stripe.stripeterminal.storage.TraceEntity

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A logger per class. Messages at or above the level given to [init] go to android.util.Log
 * under the class's simple name; every message also becomes a log point of the operation in
 * progress, if any. Until [init] runs nothing is written anywhere.
 *
 * There is one current trace for the whole SDK (TerminalSession runs one operation at a time),
 * guarded by a lock because loggers are called from reader and network threads as well. Stored
 * data is written on one background thread, so no caller ever touches the database.
 */
internal class Log private constructor(private val tag: String) {

    fun d(message: String) = log(LogLevel.VERBOSE, message, null)

    /**
     * The values are key/value pairs: i(null, "reader_id", "abc") logs "reader_id=abc".
     */
    fun i(message: String?, vararg values: String?) =
        log(LogLevel.INFO, withValues(message, values), null)

    fun w(e: Throwable) = log(LogLevel.WARNING, describe(e), e)

    fun w(message: String, vararg values: String?) =
        log(LogLevel.WARNING, withValues(message, values), null)

    fun e(e: Throwable) = log(LogLevel.ERROR, describe(e), e)

    /**
     * Opens the trace of a new operation. A trace still open at this point belonged to an
     * operation that never ended (e.g. one canceled before it ran); it is stored as it stands.
     */
    fun startOperation(request: SdkRequest) {
        val setup = setup ?: return
        val trace = setup.traceFactory.create(request)
        val abandoned = synchronized(lock) {
            val previous = currentTrace
            currentTrace = trace
            currentTraceId = trace.id
            previous?.let { Pair(it.toEntity(), it.toLogPointEntities()) }
        }
        abandoned?.let { (entity, points) -> store(setup, entity, points) }
    }

    /**
     * Closes and stores the current trace. Without an open trace (nothing started, or before
     * init) this does nothing.
     */
    fun endOperation(response: SdkResponse) {
        val setup = setup ?: return
        val closed = synchronized(lock) {
            val trace = currentTrace ?: return
            currentTrace = null
            currentTraceId = null
            trace.close(response, setup.clock.currentTimeMillis())
            Pair(trace.toEntity(), trace.toLogPointEntities())
        }
        store(setup, closed.first, closed.second)
    }

    private fun log(level: LogLevel, message: String?, throwable: Throwable?) {
        val setup = setup ?: return
        if (level.ordinal <= setup.logLevel.ordinal) {
            val text = message ?: ""
            when (level) {
                LogLevel.ERROR -> android.util.Log.e(tag, text, throwable)
                LogLevel.WARNING -> android.util.Log.w(tag, text, throwable)
                LogLevel.INFO -> android.util.Log.i(tag, text, throwable)
                else -> android.util.Log.d(tag, text, throwable)
            }
        }
        synchronized(lock) {
            currentTrace?.log(message, throwable, level, setup.clock.currentTimeMillis())
        }
    }

    private fun withValues(message: String?, values: Array<out String?>): String? {
        if (values.isEmpty()) {
            return message
        }
        val pairs = values.toList().chunked(2).joinToString(" ") { "${it[0]}=${it.getOrNull(1)}" }
        return if (message == null) pairs else "$message $pairs"
    }

    private fun describe(e: Throwable): String =
        if (e is TerminalException) "${e.errorCode}: ${e.errorMessage}" else e.toString()

    private class Setup(
        val logLevel: LogLevel,
        val traceFactory: TraceFactory,
        val clock: Clock,
        val database: TerminalDatabase
    )

    companion object {
        private val lock = Any()

        @Volatile
        private var setup: Setup? = null

        private var currentTrace: Trace? = null

        /**
         * The id of the trace in progress, sent with API requests so they can be matched to it.
         */
        @Volatile
        var currentTraceId: String? = null
            private set

        private val writer: ExecutorService by lazy {
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "terminal-log-writer").apply { isDaemon = true }
            }
        }

        @JvmStatic
        fun getLogger(clazz: Class<*>): Log = Log(clazz.simpleName)

        /**
         * Sets the level and what traces and events need. Calling it again replaces the settings.
         */
        @JvmStatic
        fun init(
            logLevel: LogLevel,
            traceFactory: TraceFactory,
            clock: Clock,
            database: TerminalDatabase
        ) {
            setup = Setup(logLevel, traceFactory, clock, database)
        }

        /**
         * Stores an event for LogFlusher to report. Before init this does nothing.
         */
        fun logEvent(event: Event) {
            val setup = setup ?: return
            val entity = event.toEntity()
            write(setup) { it.eventDao().insert(entity) }
        }

        /**
         * Keeps a value on one line and its quotes and backslashes unambiguous.
         */
        fun escape(s: String): String = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

        /**
         * A trace and its points are written in one transaction, so LogFlusher never reads one
         * without the other.
         */
        private fun store(setup: Setup, trace: TraceEntity, points: List<LogPointEntity>) =
            write(setup) { database ->
                database.runInTransaction(Runnable {
                    database.traceDao().insert(trace)
                    database.logPointDao().insertAll(points)
                })
            }

        private fun write(setup: Setup, block: (TerminalDatabase) -> Unit) {
            writer.execute {
                try {
                    block(setup.database)
                } catch (e: RuntimeException) {
                    android.util.Log.w(Log::class.java.simpleName, "Could not store telemetry", e)
                }
            }
        }
    }
}
