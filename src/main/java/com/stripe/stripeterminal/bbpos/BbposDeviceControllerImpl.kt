/*
 * Adapts a BBDeviceController to the BbposDeviceController interface and adds Bluetooth LE reader
 * discovery. Most methods log a debug line and pass their arguments straight to the controller.
 * BLE discovery uses the platform scanner instead: startBLEScan builds a callback that filters
 * results and reports new readers, stores it in scanCallback, and stopBLEScan hands that stored
 * callback back to the scanner, so a stop is meant to follow a start.
 */
package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.google.common.collect.Maps
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.Reader
import java.lang.ref.WeakReference
import java.util.Hashtable

internal class BbposDeviceControllerImpl(
    private val controller: BBDeviceController
) : BbposDeviceController {
    /**
     * Read once at construction; null when there is no default Bluetooth adapter or LE scanner,
     * and then starting or stopping a BLE scan does nothing.
     */
    private val scanner: BluetoothLeScanner? = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
    /**
     * Holds the callback of the latest startBLEScan; a second start replaces it, so stopBLEScan
     * stops only the most recent scan.
     */
    private var scanCallback: ScanCallback? = null

    override fun cancelCheckCard() {
        LOGGER.d("cancelCheckCard")
        controller.cancelCheckCard()
    }

    override fun connectBT(bluetoothDevice: BluetoothDevice) {
        LOGGER.d("connectBT(${bluetoothDevice.name})")
        controller.connectBT(bluetoothDevice)
    }

    override fun disconnectBT() {
        LOGGER.d("disconnectBT")
        controller.disconnectBT()
    }

    override fun getDeviceInfo() {
        LOGGER.d("getDeviceInfo")
        controller.getDeviceInfo()
    }

    override fun selectApplication(index: Int) {
        LOGGER.d("selectApplication($index)")
        controller.selectApplication(index)
    }

    override fun sendOnlineProcessResult(tlv: String) {
        LOGGER.d("sendOnlineProcessResult")
        controller.sendOnlineProcessResult(tlv)
    }

    override fun startBLEScan(
        listener: DiscoveryListener,
        config: DiscoveryConfiguration
    ) {
        // Held weakly so a running scan does not keep the listener alive; once it is collected,
        // results are still filtered but no update is delivered.
        val listenerRef = WeakReference(listener)
        val scanCallback = object : ScanCallback() {
            // Created fresh for each scan and keyed by device name, so each name is reported at
            // most once per scan.
            private val discoveredReaders = Maps.newHashMap<String, Reader>()

            override fun onScanResult(
                callbackType: Int,
                result: ScanResult?
            ) {
                if (result == null) return

                // If the configuration has no prefixes, or the device has no name, nothing
                // matches and nothing is reported.
                val matchesSerialPrefix = config.deviceType.serialPrefixes.any {
                    result.device.name?.startsWith(it) == true
                }

                // Example: with prefixes ["A"], a device "A1" seen twice is added on the first
                // result and skipped on the second.
                val isNewReader = !discoveredReaders.containsKey(result.device.name)

                if (matchesSerialPrefix && isNewReader) {
                    // Every match is recorded as DeviceType.CHIPPER_2X, whatever config.deviceType
                    // holds.
                    discoveredReaders[result.device.name] = Reader(
                        result.device,
                        null,
                        DeviceType.CHIPPER_2X,
                        null
                    )

                    // The whole set found so far is sent each time, not just the new reader: after
                    // A then B, the second update lists both.
                    listenerRef.get()?.onUpdateDiscoveredReaders(
                        discoveredReaders.values.toList()
                    )
                }
            }
        }

        this.scanCallback = scanCallback

        // Only advertisements carrying BLUETOOTH_SERVICE_ID reach the callback; the name-prefix
        // check narrows them further.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(BLUETOOTH_SERVICE_ID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner?.startScan(
            listOf(filter),
            settings,
            scanCallback
        )
    }

    override fun startBTScan(
        deviceName: Array<String>,
        scanTimeout: Int
    ) {
        LOGGER.d("startBTScan(${deviceName.contentToString()}, $scanTimeout)")
        controller.startBTScan(
            deviceName,
            scanTimeout
        )
    }

    override fun startEmv(data: Hashtable<String, Any>) {
        LOGGER.d("startEmv")
        controller.startEmv(data)
    }

    override fun stopBLEScan() {
        LOGGER.d("stopBLEScan")
        scanner?.stopScan(scanCallback!!)
    }

    override fun stopBTScan() {
        LOGGER.d("stopBTScan")
        controller.stopBTScan()
    }

    companion object {
        private const val BASE_BLUETOOTH_UUID_PREFIX = "0000"
        private const val BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB"
        private const val BBPOS_BLUETOOTH_SID = "FFA0"
        /**
         * Concatenates to "0000FFA0-0000-1000-8000-00805F9B34FB", the full UUID form that
         * ParcelUuid.fromString expects.
         */
        private const val BLUETOOTH_SERVICE_ID =
            "$BASE_BLUETOOTH_UUID_PREFIX$BBPOS_BLUETOOTH_SID-$BASE_BLUETOOTH_UUID_POSTFIX"

        private val LOGGER = Log.getLogger(BbposDeviceController::class.java)
    }
}
