/*
 * Copies a device's name and address into the shared model; from Android 12, callers must hold
 * BLUETOOTH_CONNECT.
 */
package network.chaintech.cmp_bluetooth_manager.domain

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceModel

@SuppressLint("MissingPermission")
fun BluetoothDevice.toDomainModel(): BluetoothDeviceModel = BluetoothDeviceModel(name, address)
