/*
 * Stages a client connection reports through connectToDevice's state callback.
 */
package network.chaintech.cmp_bluetooth_manager.modle

enum class BluetoothConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR
}
