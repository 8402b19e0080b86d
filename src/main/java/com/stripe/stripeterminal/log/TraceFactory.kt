/*
 * Builds traces from the clock's current time and the session's account, and every trace from one
 * factory shares the same prefix.
 */
package com.stripe.stripeterminal.log

import com.stripe.stripeterminal.TerminalSession
import com.stripe.stripeterminal.model.internal.Clock

import java.util.Locale
import java.util.Random

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class TraceFactory @Inject constructor(
    private val clock: Clock,
    private val terminalSession: TerminalSession
) {
    /**
     * The low 32 bits fit in at most ten digits and are zero-padded to ten, e.g. 31 gives
     * 0000000031.
     */
    private val traceIdPrefix: String = with(Random().nextLong()) {
        String.format(Locale.US, "%010d", and(0xffffffffL))
    }

    fun create(request: SdkRequest): Trace =
        Trace.create(clock.currentTimeMillis(), request, terminalSession.accountId, traceIdPrefix)
}
