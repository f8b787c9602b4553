package network.chaintech.cmp_bluetooth_manager

import android.bluetooth.BluetoothDevice

// Reads the hidden BluetoothDevice.isConnected() through reflection
internal fun isConnected(device: BluetoothDevice): Boolean {
    return try {
        val method = device.javaClass.getMethod("isConnected")
        method.invoke(device) as Boolean
    } catch (e: Exception) {
        // Any reflection failure, including a missing method, surfaces as IllegalStateException.
        throw IllegalStateException(e)
    }
}
