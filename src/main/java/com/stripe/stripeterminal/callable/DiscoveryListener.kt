package com.stripe.stripeterminal.callable

import com.stripe.stripeterminal.model.external.Reader

/**
 * Listener to handle the results from service discovery.
 */
interface DiscoveryListener {
    /**
     * The set of discovered readers has been updated.
     *
     * The provided list is the full list of discovered readers.
     */
    fun onUpdateDiscoveredReaders(readers: List<Reader>)
}
