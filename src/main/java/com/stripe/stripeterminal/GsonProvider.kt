/*
 * Holds a single default-configured Gson instance that code in this module can share.
 */
package com.stripe.stripeterminal

import com.google.gson.Gson

internal object GsonProvider {
    val instance: Gson = Gson()
}
