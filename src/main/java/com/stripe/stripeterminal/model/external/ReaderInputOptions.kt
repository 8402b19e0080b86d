package com.stripe.stripeterminal.model.external

/**
 * The ways the reader accepts a card for the current read.
 */
class ReaderInputOptions(val options: List<ReaderInputOption>) {

    enum class ReaderInputOption {
        SWIPE,
        INSERT,
        TAP
    }

    override fun toString(): String = options.joinToString(" / ")
}
