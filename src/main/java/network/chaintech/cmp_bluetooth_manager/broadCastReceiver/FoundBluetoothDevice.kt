/*
 * Forwards each discovered device as the raw Android object and filters out no repeats; any
 * de-duplication is up to the callback.
 */
package network.chaintech.cmp_bluetooth_manager.broadCastReceiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands on the device of each ACTION_FOUND broadcast.
 */
class FoundBluetoothDevice(
    private val onDeviceFound: (BluetoothDevice) -> Unit
) : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_FOUND) {
            // An intent without the device extra is dropped rather than passing null on.
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let(onDeviceFound)
        }
    }
}
