/*
 * Reports the current time in milliseconds through an interface callers can implement.
 */
package com.stripe.stripeterminal.model.internal

interface Clock {
    fun currentTimeMillis(): Long
}
