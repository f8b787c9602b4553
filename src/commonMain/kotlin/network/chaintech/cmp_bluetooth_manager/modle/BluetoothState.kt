/*
 * Adapter and link states, carried first in the bluetoothState pair.
 */
package network.chaintech.cmp_bluetooth_manager.modle

enum class BluetoothState {
    IDLE,
    BLUETOOTH_ENABLED,
    BLUETOOTH_DISABLED,
    DEVICE_CONNECTED,
    DEVICE_DISCONNECTED
}
