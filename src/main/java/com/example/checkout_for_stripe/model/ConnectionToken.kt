/*
 * Gson fills this from the token response; ApiClient returns only its secret.
 */
package com.example.checkout_for_stripe.model

data class ConnectionToken(val secret: String)
