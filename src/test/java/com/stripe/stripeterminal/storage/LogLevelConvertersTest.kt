/*
 * Checks that each LogLevel is stored as its ordinal 0 to 4 and read back as the same level, and
 * that any other stored number (-1, 5, 99) reads back as VERBOSE.
 */
package com.stripe.stripeterminal.storage

import com.stripe.stripeterminal.log.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class LogLevelConvertersTest {
    @Test
    fun ordinalsRoundTripAndAnythingOutOfRangeIsVerbose() {
        val converters = LogLevelConverters()
        assertEquals(listOf(0, 1, 2, 3, 4), LogLevel.values().map { converters.fromLogLevel(it) })
        assertEquals(LogLevel.values().toList(), (0..4).map { converters.toLogLevel(it) })
        assertEquals(List(3) { LogLevel.VERBOSE }, listOf(-1, 5, 99).map { converters.toLogLevel(it) })
    }
}
