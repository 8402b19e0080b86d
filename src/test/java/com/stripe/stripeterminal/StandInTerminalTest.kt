package com.stripe.stripeterminal

import android.Manifest
import com.example.checkout_for_stripe.network.ApiClient
import com.example.checkout_for_stripe.network.TokenProvider
import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.LogLevel
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Runs Terminal as an app would: the server stand-in on loopback, both URL settings and the
 * plug-in's backend pointed at it, location permission granted, and the plug-in's TokenProvider.
 */
abstract class StandInTerminalTest {
    protected val server = StandInServer(0)
    protected lateinit var terminal: Terminal
    protected abstract val terminalListener: TerminalListener

    @Before
    fun startTerminal() {
        server.start()
        System.setProperty("stripe.api.url", server.url())
        System.setProperty("stripe.gator.url", server.url() + "/protojsonservice")
        ApiClient.BASE_URL = server.url()
        ApiClient.ACCOUNT_ID = "acct_test"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        terminal = Terminal.initTerminal(RuntimeEnvironment.getApplication(), LogLevel.VERBOSE, TokenProvider(), terminalListener)
    }

    @After
    fun stopServer() = server.stop()
}
