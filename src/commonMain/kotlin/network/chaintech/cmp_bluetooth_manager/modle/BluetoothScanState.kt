/*
 * Scan progress values passed to startScan's onScanStateChanged callback.
 */
package network.chaintech.cmp_bluetooth_manager.modle

enum class BluetoothScanState {
    IDLE,
    SCANNING,
    STOPPED
}
