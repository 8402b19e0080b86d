/*
 * Holds the versions a reader should move to, read from a string table by fixed keys.
 */
package com.stripe.stripeterminal.model.internal

import java.util.Hashtable

class ReaderTargetVersion private constructor(
    /**
     * The reader's configuration version.
     */
    val configVersion: String?,

    /**
     * The reader's firmware version.
     */
    val firmwareVersion: String?,

    /**
     * The reader's key profile name.
     */
    val keyProfileName: String?
) {

    companion object {
        /**
         * Only way to build an instance, since the constructor is private; a missing key leaves
         * its field null and extra keys are ignored.
         */
        fun parseFromRawData(data: Hashtable<String, String>): ReaderTargetVersion {
            return ReaderTargetVersion(
                data[CONFIG_VERSION],
                data[FIRMWARE_VERSION],
                data[KEY_PROFILE_NAME]
            )
        }

        private const val CONFIG_VERSION = "terminalSettingVersion"
        private const val FIRMWARE_VERSION = "firmwareVersion"
        private const val KEY_PROFILE_NAME = "keyProfileName"
    }
}
