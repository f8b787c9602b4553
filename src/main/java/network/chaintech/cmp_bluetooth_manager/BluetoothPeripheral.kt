/*
 * Wraps an optional Android BluetoothDevice, exposing its address, name, joined service UUIDs and
 * a category derived from its major Bluetooth class. Equality, hashing and toString all use the
 * UUID string, so any two peripherals reporting no UUIDs compare equal.
 */
package network.chaintech.cmp_bluetooth_manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceType

@SuppressLint("MissingPermission")
actual class BluetoothPeripheral  (val device: BluetoothDevice?)  {
   /**
    * Read once at construction; empty string when device is null.
    */
   actual var address: String? = device?.address ?: ""
   /**
    * Computed on each read; "Unknown" when the device or its name is null.
    */
   actual val name: String?  get() = device?.name ?: "Unknown"
   actual var rssi: Float? = null

    /**
     * Joins UUIDs with joinToString's default ", " separator; empty when the device is null or
     * reports none.
     */
    actual val uuid: String
        get() = if (device?.uuids.isNullOrEmpty()) "" else device?.uuids?.joinToString().orEmpty()

    override fun toString() = uuid

    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is BluetoothPeripheral) {
            other.uuid == uuid
        } else {
            false
        }
    }

    /**
     * Recomputed on every read; null or unmatched classes give UNCATEGORIZED, and assignments are
     * ignored.
     */
    actual var type: BluetoothDeviceType?
        get() {
            return when (device?.bluetoothClass?.majorDeviceClass) {
                BluetoothClass.Device.Major.AUDIO_VIDEO -> BluetoothDeviceType.AUDIO_VIDEO
                BluetoothClass.Device.Major.COMPUTER -> BluetoothDeviceType.COMPUTER
                BluetoothClass.Device.Major.HEALTH -> BluetoothDeviceType.HEALTH
                BluetoothClass.Device.Major.IMAGING -> BluetoothDeviceType.IMAGING
                BluetoothClass.Device.Major.PHONE -> BluetoothDeviceType.PHONE
                BluetoothClass.Device.Major.TOY -> BluetoothDeviceType.TOY
                BluetoothClass.Device.Major.WEARABLE -> BluetoothDeviceType.WEARABLE
                BluetoothClass.Device.Major.NETWORKING -> BluetoothDeviceType.NETWORKING
                BluetoothClass.Device.Major.MISC -> BluetoothDeviceType.MISC
                BluetoothClass.Device.Major.PERIPHERAL -> BluetoothDeviceType.PERIPHERAL
                else -> BluetoothDeviceType.UNCATEGORIZED
            }
        }
        set(value) {}
    actual var mtuSize: Int? = null

}
