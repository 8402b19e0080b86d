/*
 * Dagger module supplying location support: one LocationHandler and one LocationServicesValidator
 * per component, each constructed directly from the Context that the graph provides.
 */
package com.stripe.stripeterminal.dagger

import android.content.Context
import com.stripe.stripeterminal.LocationHandler
import com.stripe.stripeterminal.LocationServicesValidator
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
internal class LocationServicesModule {
    @Singleton
    @Provides
    fun provideLocationHandler(context: Context): LocationHandler = LocationHandler(context)

    @Singleton
    @Provides
    fun provideLocationValidator(context: Context): LocationServicesValidator =
        LocationServicesValidator(context)
}
