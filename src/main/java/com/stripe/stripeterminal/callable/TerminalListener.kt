package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderEvent

/**
 * Listener to handle global events.
 */
interface TerminalListener {
    /**
     * A reader associated with this terminal has unexpectedly disconnected.
     */
    fun onUnexpectedReaderDisconnect(reader: Reader)

    /**
     * The reader connection status has changed. By delivering the [ConnectionStatus], the SDK
     * is notifying the app of an updated connection status.
     */
    fun onConnectionStatusChange(status: ConnectionStatus) = Unit

    /**
     * The payment status has changed. By delivering the [PaymentStatus], the SDK is notifying the
     * app of an updated payment status.
     */
    fun onPaymentStatusChange(status: PaymentStatus) = Unit

    /**
     * The reader reported an event. By delivering the [ReaderEvent], the SDK is notifying the app
     * of an event that has occurred on the reader.
     */
    fun onReportReaderEvent(event: ReaderEvent) = Unit

    /**
     * The reader has reported a low battery warning.
     */
    fun onReportLowBatteryWarning() = Unit
}
