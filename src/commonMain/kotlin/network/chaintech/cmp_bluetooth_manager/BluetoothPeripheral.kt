/*
 * Declares the device handle each platform supplies; name and uuid are read-only, the rest
 * mutable.
 */
package network.chaintech.cmp_bluetooth_manager

import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceType

expect class BluetoothPeripheral {
    var address: String?
    val name: String?
    var rssi: Float?
    val uuid: String
    var type: BluetoothDeviceType?
    var mtuSize: Int?
}
