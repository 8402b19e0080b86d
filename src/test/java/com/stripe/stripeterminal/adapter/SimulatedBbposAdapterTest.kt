/*
 * Checks how discovery on the simulated adapter ends, by cancellation or by timeout, using a fake
 * clock whose readings are the only measure of elapsed time. The discover helper runs one
 * discovery and counts each update callback in the shared updates field. It runs the test's hook
 * inside that callback, then returns null for a normal return or the TerminalException's code.
 * JUnit builds a fresh instance for each test, so the clock, adapter and counter start over every
 * time.
 */
package com.stripe.stripeterminal.adapter

import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.model.external.*
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.*
import com.stripe.stripeterminal.model.internal.Clock
import org.junit.Assert.*
import org.junit.Test

/** Discovery on the simulated reader, timed by a clock that moves 100 ms each time it is read. */
class SimulatedBbposAdapterTest {
    /**
     * Each read pre-increments now, so the readings go 100, 200, 300 ms, and so on; clock.now *
     * 100 gives the latest reading without advancing the clock.
     */
    private val clock = object : Clock { var now = 0L; override fun currentTimeMillis() = ++now * 100 }
    private val adapter = SimulatedBbposAdapter(clock, TerminalStatusManager(object : TerminalListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) = Unit
    }, EventFactory(clock)))
    private var updates = 0

    /**
     * The hook runs after updates is incremented, so a check such as updates == 3 fires inside the
     * third callback.
     */
    private fun discover(timeoutSeconds: Int, onUpdate: () -> Unit = {}) = try {
        adapter.discoverReaders(DiscoveryConfiguration(timeoutSeconds, DeviceType.CHIPPER_2X, true), object : DiscoveryListener {
            override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                updates++
                onUpdate()
            }
        })
        null
    } catch (e: TerminalException) {
        e.errorCode
    }

    @Test
    fun cancelEndsDiscoverySilentlyOrWithCanceled() {
        adapter.cancelDiscoverReaders(false) // before the call: discarded when discovery starts
        // With a timeout of 0, discovery keeps updating until it is cancelled; cancelling with
        // true on the third update is expected to return normally with no further updates, while
        // cancelling with false, below, makes it throw CANCELED.
        assertNull(discover(0) { if (updates == 3) adapter.cancelDiscoverReaders(true) })
        assertEquals(3, updates)
        // updates is not reset, so the count here continues from 3; only the error code is
        // checked.
        assertEquals(CANCELED, discover(0) { adapter.cancelDiscoverReaders(false) })
    }

    @Test
    fun timeOutIsCountedInSecondsWithAnUpdateEveryTwo() {
        val start = clock.now * 100
        assertEquals(BLUETOOTH_SCAN_TIMED_OUT, discover(5))
        // A 5-second timeout must end between 5000 and 5300 ms of fake time, which allows up to
        // three clock reads of 100 ms past the exact bound.
        assertTrue("timed out after ${clock.now * 100 - start} ms", clock.now * 100 - start in 5000..5300)
        // Updates every two seconds fit twice into five seconds, at about 2 s and 4 s.
        assertEquals(2, updates)
    }
}
