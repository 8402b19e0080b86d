package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate

/**
 * Used to deliver results of checking for a ReaderSoftwareUpdate.
 */
interface ReaderSoftwareUpdateCallback : ErrorCallback {
    /**
     * Called when the call succeeds.
     *
     * @param update The [ReaderSoftwareUpdate] instance, or null.
     */
    fun onSuccess(update: ReaderSoftwareUpdate?)
}
