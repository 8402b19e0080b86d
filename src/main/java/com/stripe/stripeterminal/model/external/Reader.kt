package com.stripe.stripeterminal.model.external

import android.bluetooth.BluetoothDevice
import com.stripe.stripeterminal.api.ActivateReaderResponse
import com.stripe.stripeterminal.model.internal.ReaderInfo

/**
 * A card reader: a Bluetooth device, a phone's contactless reader (cotsDevice) or a simulated one.
 * Its versions come from the info the reader reported when it connected.
 */
open class Reader @JvmOverloads constructor(
    val device: BluetoothDevice?,
    val cotsDevice: Any?,
    val deviceType: DeviceType,
    private val readerInfo: ReaderInfo?,
    val isSimulated: Boolean = false
) {
    /**
     * A Bluetooth reader advertises its serial number as its device name.
     */
    open val serialNumber: String?
        get() = device?.name

    /**
     * The reader's id, set when the payments API activates it.
     */
    var id: String? = null
        private set

    val firmwareVersion: String? get() = readerInfo?.firmwareVersion
    val configVersion: String? get() = readerInfo?.configVersion
    val hardwareVersion: String? get() = readerInfo?.hardwareVersion
    val keyId: String? get() = readerInfo?.keyId

    /**
     * firmware-config-keyId, e.g. "1.00.03.32-SZZZ_Generic_v36-30000"; empty before the reader has
     * reported its info.
     */
    val softwareVersion: String
        get() = listOfNotNull(firmwareVersion, configVersion, keyId).joinToString("-")

    fun activate(response: ActivateReaderResponse) {
        id = response.readerId
    }
}
