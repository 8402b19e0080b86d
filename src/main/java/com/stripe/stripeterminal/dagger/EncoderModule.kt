/*
 * Provides one shared Base64Encoder that turns a string's UTF-8 bytes into Base64 on a single
 * line, with no line breaks.
 */
package com.stripe.stripeterminal.dagger

import android.util.Base64

import com.stripe.stripeterminal.model.internal.Base64Encoder

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class EncoderModule {

    @Singleton
    @Provides
    fun provideBase64Encoder(): Base64Encoder = object : Base64Encoder {
        override fun encode(payload: String): String {
            val bytes = payload.toByteArray()
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }
}
