/*
 * Declares the injection graph built from the listed modules and exposes the Terminal, along with
 * its trace, event, clock, location and log-flushing helpers, to the code that creates the
 * component.
 */
package com.stripe.stripeterminal.dagger

import com.stripe.stripeterminal.LocationHandler
import com.stripe.stripeterminal.LocationServicesValidator
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.log.LogFlusher
import com.stripe.stripeterminal.log.TraceFactory
import com.stripe.stripeterminal.model.internal.Clock

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        TerminalModule::class,
        ApiUrlModule::class,
        ApplicationInfoModule::class,
        BbposModule::class,
        CotsModule::class,
        EncoderModule::class,
        LocationServicesModule::class
    ]
)
internal interface TerminalComponent {
    fun getTerminal(): Terminal
    fun getTraceFactory(): TraceFactory
    fun getEventFactory(): EventFactory
    fun getClock(): Clock
    fun getLocationHandler(): LocationHandler
    fun getLocationValidator(): LocationServicesValidator
    fun getLogFlusher(): LogFlusher
}
