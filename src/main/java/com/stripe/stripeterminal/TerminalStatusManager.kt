/*
 * Holds the connection status, the payment status and the connected reader for the session and the
 * adapters. Every status change is recorded with Log.logEvent and reported to the listener, while
 * setting a status to its current value does nothing. A disconnect clears the reader and drops
 * both statuses.
 */
package com.stripe.stripeterminal

import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.EventFactory
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderEvent

/**
 * Keeps the connection status, the payment status and the connected reader as the session and
 * the adapters move them, records an event for each change and tells the listener.
 */
class TerminalStatusManager internal constructor(
    private val listener: TerminalListener,
    private val eventFactory: EventFactory
) {
    @Volatile
    var connectedReader: Reader? = null
        private set

    @Volatile
    var connectionStatus: ConnectionStatus = ConnectionStatus.NOT_CONNECTED
        private set

    @Volatile
    var paymentStatus: PaymentStatus = PaymentStatus.NOT_READY
        private set

    fun connecting(reader: Reader) = setConnectionStatus(ConnectionStatus.CONNECTING)

    fun connected(reader: Reader) {
        // Set before the status, so a listener that reads connectedReader on CONNECTED finds it.
        connectedReader = reader
        setConnectionStatus(ConnectionStatus.CONNECTED)
    }

    fun expectedDisconnect() = disconnected()

    /**
     * The listener hears of the reader that was lost after the statuses have moved.
     */
    fun unexpectedDisconnect() {
        val reader = connectedReader
        // From CONNECTED and READY, the listener hears onPaymentStatusChange(NOT_READY), then
        // onConnectionStatusChange(NOT_CONNECTED), then onUnexpectedReaderDisconnect. With no
        // reader connected, that last call is skipped.
        disconnected()
        reader?.let { listener.onUnexpectedReaderDisconnect(it) }
    }

    /**
     * Passed straight to the listener with no logged event, unlike reportReaderEvent.
     */
    fun reportLowBatteryWarning() = listener.onReportLowBatteryWarning()

    fun reportReaderEvent(event: ReaderEvent) {
        Log.logEvent(eventFactory.readerEvent(event))
        listener.onReportReaderEvent(event)
    }

    fun waitForInput() = setPaymentStatus(PaymentStatus.WAITING_FOR_INPUT)

    fun processing() = setPaymentStatus(PaymentStatus.PROCESSING)

    fun readyForPayment() = setPaymentStatus(PaymentStatus.READY)

    /**
     * Back to READY while a reader is connected, else NOT_READY.
     */
    fun endPaymentFlow() = setPaymentStatus(
        if (connectionStatus == ConnectionStatus.CONNECTED) PaymentStatus.READY else PaymentStatus.NOT_READY
    )

    private fun disconnected() {
        connectedReader = null
        setPaymentStatus(PaymentStatus.NOT_READY)
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED)
    }

    @Synchronized
    private fun setConnectionStatus(status: ConnectionStatus) {
        // The method is synchronized, so two threads setting the same status cannot both see a
        // change and report it twice; the listener is called while the lock is held.
        if (status != connectionStatus) {
            connectionStatus = status
            Log.logEvent(eventFactory.connectionStatus(status))
            listener.onConnectionStatusChange(status)
        }
    }

    @Synchronized
    private fun setPaymentStatus(status: PaymentStatus) {
        if (status != paymentStatus) {
            paymentStatus = status
            Log.logEvent(eventFactory.paymentStatus(status))
            listener.onPaymentStatusChange(status)
        }
    }
}
