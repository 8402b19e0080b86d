/*
 * Builds MasterAdapter from the Bluetooth, COTS and simulated adapters and checks that discovery
 * chooses which one later calls go to. The Bluetooth adapter sits on a proxied controller that
 * logs each method name into calls and answers a BLE scan with one reader during the call, so
 * discover() can return synchronously. calls therefore shows which later calls reached the
 * Bluetooth adapter, and error codes show where the rest went.
 */
package com.stripe.stripeterminal.adapter

import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.cots.CotsAdapter
import com.stripe.cots.CotsReader
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.bbpos.BbposDeviceController
import com.stripe.stripeterminal.callable.*
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.model.external.*
import com.stripe.stripeterminal.model.external.DeviceType.*
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.*
import com.stripe.stripeterminal.model.internal.Clock
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Test

/** Routing over the real device adapters: Bluetooth on a fake controller, simulated on a fake clock, COTS stand-in. */
class MasterAdapterTest {
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Each read advances the clock by 500 ms, returning 500, then 1000, then 1500, and so on.
     */
    private val clock = object : Clock { var now = 0L; override fun currentTimeMillis() = ++now * 500 }
    private val status = TerminalStatusManager(fake(), EventFactory(clock))

    /** Notes each call made on the Bluetooth controller; a BLE scan finds one reader at once. */
    private val controller = fake<BbposDeviceController> { name, args ->
        calls += name
        // The listener hears the reader before startBLEScan returns.
        if (name == "startBLEScan") (args!![0] as DiscoveryListener).onUpdateDiscoveredReaders(listOf(Reader(null, null, CHIPPER_2X, null)))
    }

    /**
     * Every proxied method runs onCall with its name and arguments and returns null.
     */
    private inline fun <reified T> fake(crossinline onCall: (String, Array<Any?>?) -> Unit = { _, _ -> }): T =
        T::class.java.cast(Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> onCall(m.name, args); null })

    private fun master(withCots: Boolean) = MasterAdapter(
        BbposBluetoothAdapter(controller, BBDeviceOTAController.getInstance(null, null), status),
        if (withCots) CotsProxyAdapter(status, CotsAdapter(null)) else null,
        SimulatedBbposAdapter(clock, status)
    )

    /** Discovers and ends the discovery silently at its first update; returns the first reader. */
    private fun MasterAdapter.discover(simulated: Boolean, cots: Boolean = false): Reader {
        var found: Reader? = null
        discoverReaders(DiscoveryConfiguration(0, if (cots) COTS_DEVICE else CHIPPER_2X, simulated), object : DiscoveryListener {
            override fun onUpdateDiscoveredReaders(readers: List<Reader>) { found = readers[0]; cancelDiscoverReaders(true) }
        })
        // found!! throws if no update arrived before discoverReaders returned.
        return found!!
    }

    private fun codeOf(call: () -> Unit) = try { call(); null } catch (e: TerminalException) { e.errorCode }

    @Test
    fun discoveryPicksTheAdapterByConfigurationAndLaterCallsFollowIt() {
        val master = master(withCots = true)
        val simulated = master.discover(simulated = true)
        assertEquals("CHB20SIMULATOR", simulated.serialNumber)
        // Simulated discovery never touches the Bluetooth controller.
        assertTrue(simulated.isSimulated && calls.isEmpty())

        master.discover(simulated = false)
        master.cancelCollectPaymentMethod()
        // The silent cancel stops the scan, and cancelCollectPaymentMethod goes to the Bluetooth
        // adapter, which was the last one discovered.
        assertEquals(listOf("startBLEScan", "stopBLEScan", "cancelCheckCard"), calls)

        assertTrue(master.discover(simulated = false, cots = true).cotsDevice is CotsReader)
        // After COTS discovery, the COTS adapter takes calls and refuses checkForUpdate.
        assertEquals(UNSUPPORTED_OPERATION, codeOf { master.checkForUpdate() })
    }

    @Test
    fun absentCotsFailsAndKeepsThePreviousAdapter() {
        val master = master(withCots = false)
        master.discover(simulated = false)
        // A COTS discovery with no COTS adapter fails with UNEXPECTED_SDK_ERROR, and the Bluetooth
        // adapter still takes the next call.
        assertEquals(UNEXPECTED_SDK_ERROR, codeOf { master.discover(simulated = false, cots = true) })
        master.cancelCollectPaymentMethod()
        assertEquals("cancelCheckCard", calls.last())
    }

    @Test
    fun callsBeforeDiscoveryFailOrDoNothing() {
        val master = master(withCots = true)
        val failing = listOf<() -> Unit>(
            { master.connectReader(Reader(null, null, CHIPPER_2X, null)) },
            { master.collectPaymentMethod(PaymentIntent("pi_1", 100), fake()) },
            { master.readReusableCard(fake()) },
            { master.checkForUpdate() }
        )
        // Before any discovery, these four calls throw UNEXPECTED_SDK_ERROR.
        assertEquals(List(4) { UNEXPECTED_SDK_ERROR }, failing.map { codeOf(it) })

        master.cancelCollectPaymentMethod()
        master.cancelDiscoverReaders(false)
        master.disconnectReader()
        master.installUpdate(ReaderSoftwareUpdate(true, false, false, ReaderSoftwareUpdate.UpdateTimeEstimate.LESS_THAN_ONE_MINUTE, "v2"), fake())
        // These four calls return quietly and never reach the Bluetooth controller.
        assertEquals(emptyList<String>(), calls)
    }
}
