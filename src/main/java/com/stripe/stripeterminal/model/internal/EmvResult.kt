package com.stripe.stripeterminal.model.internal

/**
 * The online result handed back to the reader: an authorisation response code (tag 8A), "00"
 * approves and "05" declines.
 */
enum class EmvResult(private val tlv: String) {
    APPROVE("8A023030"),
    DECLINE("8A023035");

    fun getTlv(): String = tlv
}
