/*
 * Wraps a TerminalListener so that each callback is written to a debug log and then passed on
 * unchanged to a target listener. The target can be swapped at runtime, and every later callback
 * goes to whichever listener was set last.
 */
package com.stripe.stripeterminal

import com.stripe.stripeterminal.callable.TerminalListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.ConnectionStatus
import com.stripe.stripeterminal.model.external.PaymentStatus
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderEvent
import java.util.Locale

/**
 * Logs each terminal callback and forwards it to the current listener.
 */
internal class TerminalListenerProxy(listener: TerminalListener) : TerminalListener {
    /**
     * This is mutable so setListener can retarget the proxy, and each override reads it when the
     * callback fires.
     */
    private var listener: TerminalListener = listener

    override fun onConnectionStatusChange(status: ConnectionStatus) {
        LOGGER.d("onConnectionStatusChange($status)")
        listener.onConnectionStatusChange(status)
    }

    override fun onPaymentStatusChange(status: PaymentStatus) {
        LOGGER.d("onPaymentStatusChange($status)")
        listener.onPaymentStatusChange(status)
    }

    override fun onReportLowBatteryWarning() {
        LOGGER.d("onReportLowBatteryWarning")
        listener.onReportLowBatteryWarning()
    }

    override fun onReportReaderEvent(event: ReaderEvent) {
        // Locale.US keeps the formatted log text the same regardless of the device locale.
        LOGGER.d(String.format(Locale.US, "onReportReaderEvent(%s)", event.toString()))
        listener.onReportReaderEvent(event)
    }

    override fun onUnexpectedReaderDisconnect(reader: Reader) {
        // Only the reader's serial number is logged, not the whole Reader.
        LOGGER.d("onUnexpectedReaderDisconnect(" + reader.serialNumber + ")")
        listener.onUnexpectedReaderDisconnect(reader)
    }

    /**
     * This affects only callbacks that start afterwards.
     */
    fun setListener(listener: TerminalListener) {
        this.listener = listener
    }

    companion object {
        /**
         * One logger, tagged with this class, is shared by all proxy instances.
         */
        private val LOGGER = Log.getLogger(TerminalListenerProxy::class.java)
    }
}
