package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderInputOptions

/**
 * Listener to handle requests to display information to the customer.
 */
interface ReaderDisplayListener {
    /**
     * When called, the reader has received a request to display a message to the customer.
     */
    fun onRequestReaderDisplayMessage(message: ReaderDisplayMessage)

    /**
     * When called, the reader has received a request to input options to display to the customer.
     */
    fun onRequestReaderInput(options: ReaderInputOptions)
}
