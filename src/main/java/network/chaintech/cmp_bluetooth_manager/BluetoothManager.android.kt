package network.chaintech.cmp_bluetooth_manager

actual fun BluetoothManager(): network.chaintech.cmp_bluetooth_manager.BluetoothManager {
    // Relies on applicationContext, which BluetoothContextInitializer must set before this call.
    return AndroidBluetoothManager(applicationContext)
}
