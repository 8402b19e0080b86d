package com.stripe.stripeterminal.callable

/**
 * Listener to follow the installation of a reader software update.
 */
interface ReaderSoftwareUpdateListener {
    /**
     * The share of the update installed so far, from 0.0 to 1.0.
     */
    fun onReportReaderSoftwareUpdateProgress(progress: Float)
}
