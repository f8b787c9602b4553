/*
 * Holds a device name and address, each null unless set.
 */
package network.chaintech.cmp_bluetooth_manager.modle

data class BluetoothDeviceModel(
    val name: String? = null,
    val address: String? = null
)
