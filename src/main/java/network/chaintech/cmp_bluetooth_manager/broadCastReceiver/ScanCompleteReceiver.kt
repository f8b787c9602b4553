/*
 * Merges the discovery-start and discovery-finish broadcasts into one Boolean callback, so a
 * single listener follows both ends of a scan.
 */
package network.chaintech.cmp_bluetooth_manager.broadCastReceiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Gives false when discovery starts and true when it finishes.
 */
class ScanCompleteReceiver(
    private val onScanFinished: (Boolean) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver produces no call.
        when (intent.action) {
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onScanFinished(false)
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onScanFinished(true)
        }
    }
}
