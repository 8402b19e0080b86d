/*
 * Receives the OTA controller's callbacks during a reader software update and relays them to a
 * BbposBluetoothAdapter. Every callback logs its arguments; progress, finished remote steps and
 * the target-version lookup are forwarded, while the local update results and the
 * set-target-version result are only logged. The adapter is assigned from outside after injection
 * and must be set before any forwarding callback arrives, since reading an unset lateinit field
 * throws. The target-version result becomes a parsed version, null when no update is needed, or a
 * TerminalException chosen by the kind of failure.
 */
package com.stripe.stripeterminal.bbpos

import com.google.common.collect.Lists
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.ReaderTargetVersion
import java.util.Hashtable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class BbposDeviceOtaControllerListener @Inject constructor() :
    BBDeviceOTAController.BBDeviceOTAControllerListener {
    /**
     * As a singleton, this one field serves every update flow that shares the listener.
     */
    internal lateinit var adapter: BbposBluetoothAdapter

    override fun onReturnLocalConfigUpdateResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnLocalConfigUpdateResult($otaResult, $s)")
    }

    override fun onReturnLocalFirmwareUpdateResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnLocalFirmwareUpdateResult($otaResult, $s)")
    }

    override fun onReturnOTAProgress(percentage: Double) {
        LOGGER.d("onReturnOTAProgress($percentage)")
        // The controller reports 0 to 100 and the adapter receives a fraction: 42.5 becomes 0.425.
        adapter.onReportUpdateProgress(percentage.toFloat() / 100)
    }

    override fun onReturnRemoteConfigUpdateResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnRemoteConfigUpdateResult($otaResult, $s)")
        // The step counts as complete whatever otaResult holds, failures included; the result
        // itself is only logged.
        adapter.onCompleteUpdateStep()
    }

    override fun onReturnRemoteFirmwareUpdateResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnRemoteFirmwareUpdateResult($otaResult, $s)")
        // Same as the config result: any otaResult advances the adapter to its next step.
        adapter.onCompleteUpdateStep()
    }

    override fun onReturnRemoteKeyInjectionResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnRemoteKeyInjectionResult($otaResult, $s)")
        // Any otaResult, success or not, completes the key-injection step.
        adapter.onCompleteUpdateStep()
    }

    override fun onReturnSetTargetVersionResult(
        otaResult: BBDeviceOTAController.OTAResult,
        s: String
    ) {
        LOGGER.d("onReturnSetTargetVersionResult($otaResult, $s)")
    }

    override fun onReturnTargetVersionListResult(
        otaResult: BBDeviceOTAController.OTAResult,
        list: List<Hashtable<String, String>>,
        s: String
    ) {
        // Only the list size is logged, not the version entries themselves.
        LOGGER.d("onReturnTargetVersionListResult($otaResult, [List<Hashtable<String, String>> length ${list.size}], $s)")
    }

    override fun onReturnTargetVersionResult(
        otaResult: BBDeviceOTAController.OTAResult,
        hashtable: Hashtable<String, String>
    ) {
        // Only the table size is logged here; its contents are logged only in the FAILED branch.
        LOGGER.d("onReturnTargetVersionResult($otaResult, [Hashtable<String, String> length ${hashtable.size}])")
        // Each branch makes exactly one adapter call, either onReturnTargetVersion or onFailure,
        // so every lookup gets one answer.
        when (otaResult) {
            BBDeviceOTAController.OTAResult.DEVICE_COMM_ERROR ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_READER_ERROR,
                        "Update failed due to lack of reader connection"
                    )
                )
            BBDeviceOTAController.OTAResult.SERVER_COMM_ERROR ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR,
                        "Update failed due to lack of internet connection"
                    )
                )
            BBDeviceOTAController.OTAResult.STOPPED ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED,
                        "Update failed due to unexpected interruption"
                    )
                )
            BBDeviceOTAController.OTAResult.BATTERY_LOW_ERROR ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW,
                        "Update failed due to low battery on the reader"
                    )
                )
            // null tells the adapter there is nothing to install, which it receives as a result
            // rather than a failure.
            BBDeviceOTAController.OTAResult.NO_UPDATE_REQUIRED -> adapter.onReturnTargetVersion(null)
            // The table is parsed only on success; every other branch ignores its contents.
            BBDeviceOTAController.OTAResult.SUCCESS ->
                adapter.onReturnTargetVersion(
                    ReaderTargetVersion.parseFromRawData(hashtable)
                )
            // Setup and incompatibility results share the generic failure code with FAILED and the
            // else branch.
            BBDeviceOTAController.OTAResult.SETUP_ERROR,
            BBDeviceOTAController.OTAResult.INCOMPATIBLE_FIRMWARE_HEX,
            BBDeviceOTAController.OTAResult.INCOMPATIBLE_CONFIG_HEX ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                        "Update failed for unknown reason"
                    )
                )
            BBDeviceOTAController.OTAResult.FAILED -> {
                // Log the reader-provided details as alternating key/value pairs
                if (hashtable.isNotEmpty()) {
                    // Example: a table with one entry, key "code" and value "7", becomes ["code",
                    // "7"] and is passed to the logger as varargs; Hashtable key order is
                    // unspecified, but each value stays right after its key.
                    val extra = Lists.newArrayList<String?>()
                    for (key in hashtable.keys) {
                        extra.add(key)
                        extra.add(hashtable[key])
                    }
                    LOGGER.w("Update failed", *extra.toTypedArray())
                }

                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                        "Update failed for unknown reason"
                    )
                )
            }
            else ->
                adapter.onFailure(
                    TerminalException(
                        TerminalException.TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED,
                        "Update failed for unknown reason"
                    )
                )
        }
    }

    companion object {
        private val LOGGER = Log.getLogger(BbposDeviceOtaControllerListener::class.java)
    }
}
