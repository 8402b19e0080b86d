/*
 * Supplies the API base URL for injection; the stripe.api.url system property, when set, overrides
 * the built-in default.
 */
package com.stripe.stripeterminal.dagger

import dagger.Module
import dagger.Provides

@Module
internal class ApiUrlModule {

    @Provides
    fun provideApiUrl(): String {
        return System.getProperty("stripe.api.url", STRIPE_API_URL)
    }

    companion object {
        private const val STRIPE_API_URL = "https://api.stripe.com"
    }
}
