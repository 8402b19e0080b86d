/*
 * Encodes a string payload as Base64 text.
 */
package com.stripe.stripeterminal.model.internal

interface Base64Encoder {
    fun encode(payload: String): String
}
