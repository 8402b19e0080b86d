/*
 * Checks, before a card read, that location permission is held and location is switched on, and
 * throws LOCATION_SERVICES_DISABLED otherwise.
 */
package com.stripe.stripeterminal

import android.content.Context
import android.location.LocationManager
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode.LOCATION_SERVICES_DISABLED

/**
 * Card reads need location services: the app's location permission and location turned on.
 */
internal class LocationServicesValidator(private val context: Context) {
    @Throws(TerminalException::class)
    fun validateLocationServices() {
        // The permission check comes first, so without permission the permission message is thrown
        // even when location is also off.
        if (!LocationHandler.hasLocationPermission(context)) {
            throw TerminalException(
                LOCATION_SERVICES_DISABLED,
                "Location permission is required to collect payments."
            )
        }
        // A missing LocationManager fails the same way as location being switched off.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager == null || !manager.isLocationEnabled) {
            throw TerminalException(
                LOCATION_SERVICES_DISABLED,
                "Location services must be enabled to collect payments."
            )
        }
    }
}
