/*
 * Marker object returned by the startup initializer; holds no state.
 */
package network.chaintech.cmp_bluetooth_manager

object BluetoothContext
