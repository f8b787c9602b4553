/*
 * Declares the platform-neutral Bluetooth API for scanning, waiting for incoming connections,
 * client connections, unpairing and bonded-device queries. Most calls take callbacks for progress
 * and an onError callback for failures. bluetoothState holds the latest adapter or link state,
 * paired with the peripheral it concerns. Each platform supplies the object through the expect
 * factory at the bottom. The tests show release closing the receivers and sockets that the other
 * calls leave open.
 */
package network.chaintech.cmp_bluetooth_manager

import kotlinx.coroutines.flow.StateFlow
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceModel
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothScanState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothServerConnectionState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothState

interface BluetoothManager {
    val bluetoothState: StateFlow<Pair<BluetoothState, BluetoothPeripheral>>

    fun startScan(
        onDeviceFound: (BluetoothPeripheral) -> Unit,
        onScanStateChanged: (BluetoothScanState) -> Unit,
        onError: (Throwable) -> Unit
    )

    fun getDeviceName(onError: (Throwable) -> Unit): BluetoothDeviceModel

    fun stopScan()

    fun release(onError: (Throwable) -> Unit)

    fun makeDeviceVisible(
        uuid: String,
        onError: (Throwable) -> Unit,
        onConnectionStateChanged: (BluetoothServerConnectionState) -> Unit
    )

    /**
     * When the timeout runs out, the tests expect ERROR followed by a TimeoutCancellationException
     * through onError.
     */
    fun connectToDevice(
        device: BluetoothPeripheral,
        uuid: String,
        onConnectionStateChanged: (BluetoothConnectionState) -> Unit,
        onError: (Throwable) -> Unit,
        timeout: Long
    )

    fun disconnectDevice(
        device: BluetoothPeripheral,
        onError: (Throwable) -> Unit,
        onSuccess: () -> Unit
    )

    fun unpairBluetoothDevice(
        device: BluetoothPeripheral,
        onError: (Throwable) -> Unit,
        onSuccess: () -> Unit,
    )

    fun getPairedDevices(): List<BluetoothPeripheral>

    fun getConnectedDevices(onDeviceConnected: (BluetoothPeripheral) -> Unit)
}

expect fun BluetoothManager(): BluetoothManager
