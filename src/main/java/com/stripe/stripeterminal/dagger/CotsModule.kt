package com.stripe.stripeterminal.dagger

import android.content.Context
import com.stripe.stripeterminal.SessionTokenManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * The phone contactless library is optional: its adapter is created by reflection, and is null
 * when the library is not in the app.
 */
@Module
internal class CotsModule {
    @Singleton
    @Provides
    fun provideCotsAdapter(context: Context, sessionTokenManager: SessionTokenManager): Any? =
        try {
            Class.forName(COTS_ADAPTER).getConstructor(Context::class.java).newInstance(context)
        } catch (e: ReflectiveOperationException) {
            null
        }

    companion object {
        private const val COTS_ADAPTER = "com.stripe.cots.CotsAdapter"
    }
}
