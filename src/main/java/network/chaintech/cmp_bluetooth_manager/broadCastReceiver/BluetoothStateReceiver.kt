/*
 * Dispatches on the intent action alone. Adapter power changes become a Boolean, ACL link changes
 * are passed on wrapped as BluetoothPeripheral, and any other action does nothing.
 */
package network.chaintech.cmp_bluetooth_manager.broadCastReceiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import network.chaintech.cmp_bluetooth_manager.BluetoothPeripheral

/**
 * Adapter on/off from ACTION_STATE_CHANGED, and the device of each ACL connect or disconnect.
 */
class BluetoothStateReceiver(
    private val onDeviceConnected: (BluetoothPeripheral) -> Unit,
    private val onDeviceDisconnected: (BluetoothPeripheral) -> Unit,
    private val onBluetoothStateChanged: (Boolean) -> Unit,
) : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Read for every action, but only the ACL branches use it; if the extra is absent they
        // wrap null.
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED ->
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> onBluetoothStateChanged(true)
                    BluetoothAdapter.STATE_OFF -> onBluetoothStateChanged(false)
                }
            BluetoothDevice.ACTION_ACL_CONNECTED -> onDeviceConnected(BluetoothPeripheral(device))
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> onDeviceDisconnected(BluetoothPeripheral(device))
        }
    }
}
