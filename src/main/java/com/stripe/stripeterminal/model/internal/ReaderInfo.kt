/*
 * Turns a reader's string table into typed status fields, each null when its key is missing.
 */
package com.stripe.stripeterminal.model.internal

import java.util.Hashtable

class ReaderInfo(data: Hashtable<String, String>) {
    /**
     * toInt throws if the value is not a whole number; a value of 85 gives a batteryLevel of 0.85.
     */
    private val batteryPercentage = data[BATTERY_PERCENTAGE]?.toInt()
    val batteryLevel = batteryPercentage?.let { it / 100f }
    val configVersion = data[CONFIG_VERSION]
    private val emvKsn = data[EMV_KSN]
    val firmwareVersion = data[FIRMWARE_VERSION]
    val hardwareVersion = data[HARDWARE_VERSION]
    /**
     * First five characters of the KSN, or the whole string if it is shorter.
     */
    val keyId = emvKsn?.take(5)

    companion object {
        private const val BATTERY_PERCENTAGE = "batteryPercentage"
        private const val CONFIG_VERSION = "terminalSettingVersion"
        private const val EMV_KSN = "emvKsn"
        private const val FIRMWARE_VERSION = "firmwareVersion"
        private const val HARDWARE_VERSION = "hardwareVersion"
    }
}
