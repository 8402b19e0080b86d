/*
 * Describes a reader update that can be installed. create builds it by comparing a
 * ReaderTargetVersion with the versions the connected Reader reported. Callers read the three
 * has-flags through accessor methods, along with the time estimate and the version string.
 */
package com.stripe.stripeterminal.model.external

import com.stripe.stripeterminal.model.internal.ReaderTargetVersion

/**
 * An update the reader can install: which of its parts change and the software version it brings.
 */
class ReaderSoftwareUpdate(
    private val hasConfigUpdate: Boolean,
    private val hasFirmwareUpdate: Boolean,
    private val hasKeyUpdate: Boolean,
    val timeEstimate: UpdateTimeEstimate,
    val version: String
) {
    fun hasConfigUpdate(): Boolean = hasConfigUpdate

    fun hasFirmwareUpdate(): Boolean = hasFirmwareUpdate

    fun hasKeyUpdate(): Boolean = hasKeyUpdate

    enum class UpdateTimeEstimate {
        LESS_THAN_ONE_MINUTE,
        ONE_TO_TWO_MINUTES,
        FIVE_TO_FIFTEEN_MINUTES
    }

    companion object {
        /**
         * Compares the target with what the reader runs; null when nothing differs.
         */
        @JvmStatic
        fun create(reader: Reader, targetVersion: ReaderTargetVersion): ReaderSoftwareUpdate? {
            // A part changes only when the target names it and it differs from the reader's value.
            // For example, target config v37 against reader config v36 gives config v37. A null
            // target part never causes a change.
            val config = targetVersion.configVersion?.takeIf { it != reader.configVersion }
            val firmware = targetVersion.firmwareVersion?.takeIf { it != reader.firmwareVersion }
            val key = targetVersion.keyProfileName?.takeIf { it != reader.keyId }
            if (config == null && firmware == null && key == null) {
                return null
            }
            // The slowest changed part picks the estimate: firmware first, then key, then config
            // alone.
            val estimate = when {
                firmware != null -> UpdateTimeEstimate.FIVE_TO_FIFTEEN_MINUTES
                key != null -> UpdateTimeEstimate.ONE_TO_TWO_MINUTES
                else -> UpdateTimeEstimate.LESS_THAN_ONE_MINUTE
            }
            // Uses the same firmware-config-key order as Reader.softwareVersion. Changed parts
            // come from the target and the rest from the reader, and null parts are dropped, so
            // the string can have fewer than three parts.
            val version = listOfNotNull(
                firmware ?: reader.firmwareVersion,
                config ?: reader.configVersion,
                key ?: reader.keyId
            ).joinToString("-")
            return ReaderSoftwareUpdate(config != null, firmware != null, key != null, estimate, version)
        }
    }
}
