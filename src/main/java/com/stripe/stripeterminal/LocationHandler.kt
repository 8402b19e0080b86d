/*
 * Reads the device's newest last-known location from the enabled providers, after checking
 * permission.
 */
package com.stripe.stripeterminal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location, sent with card data; null without permission or a fix.
 */
class LocationHandler internal constructor(private val context: Context) {
    val location: Location?
        get() {
            if (!hasLocationPermission(context)) {
                return null
            }
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                ?: return null
            return try {
                // Only enabled providers are asked, and those without a fix are dropped. The
                // newest fix by time wins: fixes at times 100 and 250 give the one at 250, and no
                // fixes give null.
                manager.getProviders(true)
                    .mapNotNull { manager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
        }

    internal companion object {
        fun hasLocationPermission(context: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
