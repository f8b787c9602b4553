/*
 * Turns ACL link broadcasts into two callbacks that take no argument, so the listener learns that
 * a link changed but not which device.
 */
package network.chaintech.cmp_bluetooth_manager.broadCastReceiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reports ACL connects and disconnects.
 */
class BluetoothConnectionStateReceiver(
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, with no callback.
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> onConnected()
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> onDisconnected()
        }
    }
}
