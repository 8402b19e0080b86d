/*
 * A message text paired with a method name, compared by value.
 */
package com.example.checkout_for_stripe.model

data class Event(val message: String, val method: String)
