/*
 * Supplies the application context, a wall-clock Clock and the app's ApplicationInformation to the
 * component.
 */
package com.stripe.stripeterminal.dagger

import android.content.Context
import com.stripe.stripeterminal.model.internal.ApplicationInformation
import com.stripe.stripeterminal.model.internal.Clock
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
internal class ApplicationInfoModule(context: Context) {
    /**
     * Only the application context is kept, so objects built from it don't retain the Context
     * passed in, such as an Activity.
     */
    private val appContext: Context = context.applicationContext

    @Provides
    fun provideApplicationContext(): Context = appContext

    /**
     * Unscoped: each call returns a new object, and every one reads System.currentTimeMillis.
     */
    @Provides
    fun provideClock(): Clock = object : Clock {
        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }

    @Singleton
    @Provides
    fun provideApplicationInformation(context: Context): ApplicationInformation =
        ApplicationInformation.create(context)
}
