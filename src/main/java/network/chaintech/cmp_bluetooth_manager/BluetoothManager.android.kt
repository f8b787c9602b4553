/*
 * Android factory that builds an AndroidBluetoothManager over the startup-captured application
 * context.
 */
package network.chaintech.cmp_bluetooth_manager

actual fun BluetoothManager(): BluetoothManager {
    return AndroidBluetoothManager(applicationContext)
}
