package com.stripe.stripeterminal.model.external

/**
 * What to discover: the timeout in seconds (0 scans until canceled), the device type, and whether
 * the reader is simulated.
 */
class DiscoveryConfiguration @JvmOverloads constructor(
    val timeout: Int = 0,
    val deviceType: DeviceType = DeviceType.CHIPPER_2X,
    val isSimulated: Boolean = false
)
