/*
 * Checks how a Trace builds or keeps its id, what closing records, and which points its JSON and
 * its stored log points hold.
 */
package com.stripe.stripeterminal.log

import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.CANCELED
import org.junit.Assert.assertEquals
import org.junit.Test

class TraceTest {
    private val request = SdkRequest.disconnectReader()

    @Test
    fun aNewTraceDerivesItsIdWhileAStoredOneKeepsIt() {
        // The expected id is the request name, "!", the argument 0000012345, then the start time
        // 1000 written as 00001000.
        assertEquals("disconnectReader!000001234500001000", Trace.create(1000, request, null, "0000012345").id)
        assertEquals("stored", Trace.recreateFromDb(1, "stored", "m", "{}", null, null, null, null, emptyArray()).id)
    }

    @Test
    fun closeRecordsTheEscapedErrorTheTotalTimeAndASnapshotOfThePoints() {
        val trace = Trace.create(1000, request, "acct_1", "p")
        trace.log("step", null, LogLevel.INFO, 1100)
        // Closing at 1250 on a trace created at 1000 gives a total of 250 ms, and the message is
        // stored with its quotes and newline escaped, after the code name.
        trace.close(SdkResponse.failure(TerminalException(CANCELED, "say \"no\"\nnow")), 1250)
        trace.log("late", null, LogLevel.INFO, 1300)

        val entity = trace.toEntity()
        assertEquals("CANCELED: say \\\"no\\\"\\nnow", entity.exception)
        assertEquals(250L, entity.totalTimeMs)
        assertEquals("CANCELED", GsonProvider.instance.fromJson(entity.response, Map::class.java)["error_code"])
        val traces = GsonProvider.instance.toJsonTree(trace).asJsonObject["traces"].asJsonArray
        // The JSON traces hold the canonical line and "step" but not "late", which was logged
        // after close.
        assertEquals(listOf("CANONICAL-POS-ANDROID-LINE", "step"), traces.map { it.asJsonObject["message"].asString })
        // The stored points carry offsets from the 1000 start: 0, then 100 for "step" at 1100 and
        // 300 for the log at 1300.
        assertEquals(listOf(0L, 100L, 300L), trace.toLogPointEntities().map { it.offsetMs })
    }
}
