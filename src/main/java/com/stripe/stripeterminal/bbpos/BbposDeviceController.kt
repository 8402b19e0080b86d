package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothDevice
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import java.util.Hashtable

/**
 * Wrapper for the BBDeviceController.
 */
internal interface BbposDeviceController {
    /**
     * Wrapper for [BBDeviceController.cancelCheckCard]
     */
    fun cancelCheckCard()

    /**
     * Wrapper for [BBDeviceController.connectBT]
     */
    fun connectBT(bluetoothDevice: BluetoothDevice)

    /**
     * Wrapper for [BBDeviceController.disconnectBT]
     */
    fun disconnectBT()

    /**
     * Wrapper for [BBDeviceController.getDeviceInfo]
     */
    fun getDeviceInfo()

    /**
     * Wrapper for [BBDeviceController.selectApplication]
     */
    fun selectApplication(index: Int)

    /**
     * Wrapper for [BBDeviceController.sendOnlineProcessResult]
     */
    fun sendOnlineProcessResult(tlv: String)

    /**
     * Wrapper for [BBDeviceController.startBTScan]
     */
    fun startBTScan(deviceName: Array<String>, scanTimeout: Int)

    /**
     * Start a BLE scan and report readers to [listener] as new readers are found. The BLE scan runs
     * until [stopBLEScan] is called.
     */
    fun startBLEScan(listener: DiscoveryListener, config: DiscoveryConfiguration)

    /**
     * Wrapper for [BBDeviceController.startEmv]
     */
    fun startEmv(data: Hashtable<String, Any>)

    /**
     * Stop an active BLE scan, started by [startBLEScan].
     */
    fun stopBLEScan()

    /**
     * Wrapper for [BBDeviceController.stopBTScan]
     */
    fun stopBTScan()
}
