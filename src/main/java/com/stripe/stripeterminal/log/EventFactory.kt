package com.stripe.stripeterminal.log

import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.internal.Clock

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Builds the events the SDK records for status changes and reader events, stamped with the
 * current time. The event name is the constant's name, e.g. CONNECTED in scope connection_status.
 */
@Singleton
internal class EventFactory @Inject constructor(private val clock: Clock) {
    fun connectionStatus(status: ConnectionStatus): Event =
        create(status.name, SCOPE_CONNECTION_STATUS)

    fun paymentStatus(status: PaymentStatus): Event = create(status.name, SCOPE_PAYMENT_STATUS)

    fun readerEvent(event: ReaderEvent): Event = create(event.name, SCOPE_READER_EVENT)

    private fun create(event: String, scope: String): Event =
        Event.create(event, scope, DOMAIN, clock.currentTimeMillis())

    companion object {
        private const val DOMAIN = "Terminal"
        private const val SCOPE_CONNECTION_STATUS = "connection_status"
        private const val SCOPE_PAYMENT_STATUS = "payment_status"
        private const val SCOPE_READER_EVENT = "reader_event"
    }
}
