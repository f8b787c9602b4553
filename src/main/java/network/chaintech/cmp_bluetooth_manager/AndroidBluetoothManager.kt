/*
 * Android implementation of BluetoothManager that scans for devices, tracks adapter and link
 * state, runs an RFCOMM server or client connection, and pairs, unpairs and lists devices.
 * Platform broadcasts reach it through receivers registered on the given context. Their callbacks
 * either update the bluetoothState flow and the scanned-device list or are passed straight to
 * caller callbacks. The server path and the client path share the currentServerSocket,
 * currentClientSocket and connectionJob fields, and closeConnection clears all three. The state
 * receiver is registered on construction, and release unregisters every receiver and closes the
 * sockets, so release should be the last call on an instance.
 */
package network.chaintech.cmp_bluetooth_manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import network.chaintech.cmp_bluetooth_manager.broadCastReceiver.BluetoothConnectionStateReceiver
import network.chaintech.cmp_bluetooth_manager.broadCastReceiver.BluetoothStateReceiver
import network.chaintech.cmp_bluetooth_manager.broadCastReceiver.FoundBluetoothDevice
import network.chaintech.cmp_bluetooth_manager.broadCastReceiver.ScanCompleteReceiver
import network.chaintech.cmp_bluetooth_manager.domain.toDomainModel
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceModel
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothScanState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothServerConnectionState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothState
import network.chaintech.cmp_bluetooth_manager.util.checkPermission

/**
 * Lint's permission check is turned off for the whole class. Most public methods call
 * checkPermission at runtime instead and return early, usually through onError, when it fails.
 */
@SuppressLint("MissingPermission")
class AndroidBluetoothManager(
    private val context: Context
) : BluetoothManager {

    /**
     * getSystemService may return null and the adapter may be absent, so the adapter is nullable.
     * Any call made through bluetoothAdapter?. then does nothing and yields null rather than
     * throwing.
     */
    private val bluetoothManager by lazy {
        context.getSystemService(android.bluetooth.BluetoothManager::class.java)
    }
    private val bluetoothAdapter by lazy {
        bluetoothManager?.adapter
    }

    /**
     * Holds every device model reported so far, used only to suppress duplicates. Nothing in this
     * class clears it, so a device reported in one scan is not reported again in a later
     * startScan.
     */
    private val _scannedDevices = MutableStateFlow<List<BluetoothDeviceModel>>(emptyList())
    /**
     * Handle of the current client connection attempt, stored so that cleanupPreviousConnection,
     * closeConnection and disconnectDevice can cancel it.
     */
    private var connectionJob: Job? = null
    private var currentServerSocket: BluetoothServerSocket? = null
    private var currentClientSocket: BluetoothSocket? = null
    private var foundReceiver: BroadcastReceiver? = null
    private var scanFinishedReceiver : BroadcastReceiver? = null
    private var bluetoothConnectionStateReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * connectToDevice skips createBond for this UUID, and handleFallbackConnection tries the
         * reflective fallback only when the requested uuid equals this string exactly, case
         * included.
         */
        const val SERVICE_UUID = "00001101-0000-1000-8000-00805F9B34FB"
    }

    /**
     * Starts as IDLE with a peripheral that wraps no device. Adapter on/off events also carry such
     * an empty peripheral, and only ACL events carry a real one.
     */
    private val _bluetoothState =
        MutableStateFlow<Pair<BluetoothState, BluetoothPeripheral>>(Pair(BluetoothState.IDLE, BluetoothPeripheral(null)))
    override val bluetoothState: StateFlow<Pair<BluetoothState, BluetoothPeripheral>>
        get() = _bluetoothState.asStateFlow()

    /**
     * Converts adapter on/off and ACL connect/disconnect broadcasts into values of the state flow.
     * Each event replaces the previous pair, so collectors see only the latest event.
     */
    private var bluetoothStateReceiver = BluetoothStateReceiver(
        onDeviceConnected = {
            println("BluetoothState connected")
            _bluetoothState.value = Pair(BluetoothState.DEVICE_CONNECTED,it)
        },
        onDeviceDisconnected = {
            println("BluetoothState Disconnceted")
            _bluetoothState.value = Pair(BluetoothState.DEVICE_DISCONNECTED,it)
        },
        onBluetoothStateChanged = { enabled ->
            println("BluetoothState ")
            _bluetoothState.value = if (enabled) Pair(BluetoothState.BLUETOOTH_ENABLED,BluetoothPeripheral(null))
            else Pair(BluetoothState.BLUETOOTH_DISABLED,BluetoothPeripheral(null))
        },
    )

    /**
     * Registering here means state changes are tracked from construction onward. Only release
     * unregisters this receiver, and nothing registers it again afterwards.
     */
    init {
        registerReceiver()
    }

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }

        context.registerReceiver(bluetoothStateReceiver, filter)
    }

    override fun startScan(
        onDeviceFound: (BluetoothPeripheral) -> Unit,
        onScanStateChanged: (BluetoothScanState) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        println("Scan Finished Entry")
        if (!checkPermission()) {
            onError(Exception("Permission is not provided"))
            return
        }
        try {
            // Drops the receivers from a previous scan so that repeated startScan calls don't
            // leave duplicate receivers delivering the same broadcasts.
            foundReceiver?.let { context.unregisterReceiver(it) }
            scanFinishedReceiver?.let { context.unregisterReceiver(it) }

            // onDeviceFound fires only when the new model isn't already in the list, judged by
            // BluetoothDeviceModel equality. For example, a device broadcast twice in one scan is
            // reported once.
            foundReceiver = FoundBluetoothDevice { device ->
                _scannedDevices.update {
                    val newDevice = device.toDomainModel()
                    if (it.contains(newDevice)) {
                        it
                    } else {
                        onDeviceFound(BluetoothPeripheral(device))
                        it + newDevice
                    }
                }
            }

            // true maps to STOPPED and false to SCANNING. The boolean comes from
            // ScanCompleteReceiver.
            scanFinishedReceiver = ScanCompleteReceiver { scanFinished ->
                println("Scan Finished $scanFinished")
                if (scanFinished) onScanStateChanged(BluetoothScanState.STOPPED)
                else onScanStateChanged(BluetoothScanState.SCANNING)
            }

            val intentFilter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // Both receivers are registered with the same filter, so each one receives found,
            // started and finished broadcasts.
            context.registerReceiver(foundReceiver, intentFilter)
            context.registerReceiver(scanFinishedReceiver, intentFilter)

            // The boolean result is ignored, and with no adapter nothing starts. Scan state is
            // reported only through the broadcasts above, so in that case onScanStateChanged is
            // never called.
            bluetoothAdapter?.startDiscovery()
        } catch (e: Exception) {
            // On a failure here the caller sees IDLE first and then onError with the cause
            // wrapped.
            onScanStateChanged(BluetoothScanState.IDLE)
            onError(IOException("Bluetooth Scan Failed", e))
        }
    }

    @SuppressLint("HardwareIds")
    override fun getDeviceName(onError: (Throwable) -> Unit): BluetoothDeviceModel {
        if (!checkPermission()) {
            onError(Exception("Permission is not provided"))
            // Without permission the caller gets a default-constructed model as well as the error.
            return BluetoothDeviceModel()
        }
        // Placeholder strings are used only when there is no adapter.
        val deviceName = bluetoothAdapter?.name ?: "Unknown Name"
        val deviceAddress = bluetoothAdapter?.address ?: "Unknown Address"
        return BluetoothDeviceModel(deviceName, deviceAddress)
    }

    override fun stopScan() {
        // Returns silently without permission. Stopping discovery leaves the scan receivers
        // registered until the next startScan or release.
        if (!checkPermission()) return
        try {
            bluetoothAdapter?.cancelDiscovery()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun release(onError: (Throwable) -> Unit) {
        try {
            // Each receiver is unregistered in its own try, so a receiver that was never
            // registered or is already gone doesn't stop the rest from being unregistered. onError
            // may therefore be called up to four times.
            context.unregisterReceiver(foundReceiver)
            println("release succed")
        } catch (e: Exception) {
            onError(e)
        }

        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (e: Exception) {
            onError(e)
        }

        try {
            context.unregisterReceiver(scanFinishedReceiver)
        } catch (e: Exception) {
            onError(e)
        }
        try {
            context.unregisterReceiver(bluetoothConnectionStateReceiver)
        } catch (e: Exception) {
            onError(e)
        }
        // Forgotten, so that a later startScan or connectToDevice doesn't unregister them again.
        foundReceiver = null
        scanFinishedReceiver = null
        bluetoothConnectionStateReceiver = null

        // Also cancels connectionJob and clears both socket fields.
        closeConnection()
    }

    override fun makeDeviceVisible(
        uuid: String,
        onError: (Throwable) -> Unit,
        onConnectionStateChanged: (BluetoothServerConnectionState) -> Unit
    ) {
        if (!checkPermission()) {
            onError(Exception("Permission is not provided"))
            return
        }
        // LISTENING is reported before the server socket exists. The record name "bluetooth-lib"
        // is what peers see in the service record. A failure to listen, such as Bluetooth being
        // off, goes to onError.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> onError(e) }) {
            onConnectionStateChanged(BluetoothServerConnectionState.LISTENING)
            // A malformed uuid makes UUID.fromString throw, which the handler turns into onError.
            // With no adapter the socket stays null and the loop below never runs.
            currentServerSocket = bluetoothAdapter?.listenUsingRfcommWithServiceRecord(
                "bluetooth-lib",
                UUID.fromString(uuid)
            )
            // Keeps accepting until a client is accepted, accept() fails or there is no server
            // socket (no adapter, or closed and cleared by closeConnection)
            var shouldLoop = true
            while (shouldLoop && currentServerSocket != null) {
                currentClientSocket = try {
                    // Blocks this IO thread until a client connects or the server socket is
                    // closed.
                    currentServerSocket?.accept()
                } catch (e: IOException) {
                    onError(e)
                    shouldLoop = false
                    null
                }
                // Once a client is accepted the server socket is closed and the loop ends, so only
                // one client is served per call.
                currentClientSocket?.let {
                    currentServerSocket?.close()
                    shouldLoop = false
                }
            }
        }.invokeOnCompletion {
            // Runs whether the job finished, failed or was cancelled. Unless a client was accepted,
            // which stays connected until disconnectDevice or release, it closes the server socket
            // and clears both socket fields.
            if (currentClientSocket == null) closeConnection()
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    override fun connectToDevice(
        device: BluetoothPeripheral,
        uuid: String,
        onConnectionStateChanged: (BluetoothConnectionState) -> Unit,
        onError: (Throwable) -> Unit,
        timeout: Long
    ) {
        if (!checkPermission()) {
            onError(Exception("Bluetooth permission not granted"))
            return
        }

        // Cancels any running attempt, its receiver and the previous socket first, so only one
        // connection-state receiver is active per connect call.
        cleanupPreviousConnection()

        // Registered before the job starts, so ACL events raised by the connect attempt reach
        // onConnectionStateChanged. This is where CONNECTED is reported.
        setupConnectionStateReceiver(onConnectionStateChanged)

        // Only an IOException leads to the fallback, including the device-not-found and
        // socket-creation failures thrown below. A TimeoutCancellationException from withTimeout
        // is not an IOException: it skips the fallback and is reported as ERROR plus onError.
        connectionJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                handleDeviceConnection(device, uuid, timeout, onConnectionStateChanged)
            } catch (e: IOException) {
                handleFallbackConnection(device, uuid, onConnectionStateChanged, onError)
            } catch (e: TimeoutCancellationException) {
                onConnectionStateChanged(BluetoothConnectionState.ERROR)
                onError(e)
            }
        }
    }

    /**
     * Closes only the client socket and leaves both fields set. The old receiver field is
     * overwritten by setupConnectionStateReceiver right after.
     */
    private fun cleanupPreviousConnection() {
        connectionJob?.cancel()
        currentClientSocket?.close()
        bluetoothConnectionStateReceiver?.let {
            // Skipped after release, which nulls this field. Otherwise the receiver from the last
            // connect is removed before a new one is registered.
            context.unregisterReceiver(it)
        }
    }

    private fun setupConnectionStateReceiver(onConnectionStateChanged: (BluetoothConnectionState) -> Unit) {
        bluetoothConnectionStateReceiver = BluetoothConnectionStateReceiver(
            onConnected = { onConnectionStateChanged(BluetoothConnectionState.CONNECTED) },
            onDisconnected = { onConnectionStateChanged(BluetoothConnectionState.DISCONNECTED) }
        )

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        context.registerReceiver(bluetoothConnectionStateReceiver, filter)
    }

    private suspend fun handleDeviceConnection(
        device: BluetoothPeripheral,
        uuid: String,
        timeout: Long,
        onConnectionStateChanged: (BluetoothConnectionState) -> Unit
    ) {
        onConnectionStateChanged(BluetoothConnectionState.CONNECTING)

        // A running discovery is cancelled first, since on Android discovery slows down connection
        // attempts.
        bluetoothAdapter?.cancelDiscovery()

        // This IOException is raised only when there is no adapter. Either way, it sends the
        // caller into the fallback path.
        val remoteDevice = bluetoothAdapter?.getRemoteDevice(device.address)
            ?: throw IOException("Device not found: ${device.address}")

        val socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid))
            ?: throw IOException("Unable to create socket for device: ${device.address}")

        if (uuid != SERVICE_UUID) {
            // The bond request is started and its result is ignored. The connect below doesn't
            // wait for bonding to finish.
            remoteDevice.createBond()
        }

        // timeout is in milliseconds, as withTimeout expects. connect() blocks and can't see the
        // timeout, so it runs apart and is awaited; a failed, timed-out or cancelled attempt closes
        // its socket, which also ends a connect() still waiting.
        val connecting = CoroutineScope(Dispatchers.IO).async { socket.connect() }
        try {
            // For example, with timeout = 10000, a connect still pending after 10 s throws
            // TimeoutCancellationException. The socket is closed and the exception rethrown, and
            // connectToDevice reports ERROR. An IOException from connect() is rethrown through
            // await and leads to the fallback.
            withTimeout(timeout) {
                connecting.await()
            }
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        // Set only after a successful connect, so a failed attempt leaves the field as
        // cleanupPreviousConnection left it.
        currentClientSocket = socket
    }

    private fun handleFallbackConnection(
        device: BluetoothPeripheral,
        uuid: String,
        onConnectionStateChanged: (BluetoothConnectionState) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // A custom uuid gets ERROR but no onError call, unlike the failures below.
        if (uuid != SERVICE_UUID) {
            onConnectionStateChanged(BluetoothConnectionState.ERROR)
            return
        }

        var fallbackSocket: BluetoothSocket? = null
        try {
            // Hidden API: authenticated, encrypted RFCOMM socket on channel 1
            val remoteDevice = bluetoothAdapter?.getRemoteDevice(device.address)
            fallbackSocket = remoteDevice?.javaClass?.getMethod(
                "createRfcommSocket",
                Int::class.java
            )?.invoke(remoteDevice, 1) as? BluetoothSocket

            // Blocking connect with no timeout, run on the connection job's IO thread.
            fallbackSocket?.connect()
            currentClientSocket = fallbackSocket
        } catch (fallbackException: Exception) {
            // Closes a socket that was created but failed to connect before the error is reported.
            fallbackSocket?.close()
            onConnectionStateChanged(BluetoothConnectionState.ERROR)
            onError(fallbackException)
        }
    }

    /**
     * The client socket is closed only when it is connected; the server socket always, which also
     * ends an accept() still waiting. The finally block always clears both fields and cancels the
     * connection job.
     */
    private fun closeConnection() {
        try {
            // A client socket that isn't connected, or is null, is left alone. The finally block
            // still clears the field.
            if (currentClientSocket?.isConnected == true) {
                println("disconnection $currentClientSocket")
                currentClientSocket?.close()
            } else {
                println("Socket is already closed")
            }
            currentServerSocket?.close()
        } catch (e: IOException) {
            println("disconnection$e")
            e.printStackTrace()
        } finally {
            currentClientSocket = null
            currentServerSocket = null
            connectionJob?.cancel()  // Cancel the connection job if it's running
            connectionJob = null
        }
    }

    override fun disconnectDevice(
        device: BluetoothPeripheral,
        onError: (Throwable) -> Unit,
        onSuccess: () -> Unit
    ) {
        try {
            // Cancelling first stops a pending attempt, whose socket is closed by
            // handleDeviceConnection's catch, before the stored socket is closed here.
            connectionJob?.cancel()

            currentClientSocket?.let {
                try {
                    // Acts on whichever socket currentClientSocket holds, from either the server
                    // or the client path. The server socket and the connection-state receiver are
                    // left untouched.
                    it.close()
                } catch (e: IOException) {
                    onError(Exception("Failed to close socket: ${e.message}"))
                    // Returning here skips clearing the field and skips onSuccess, so the socket
                    // stays referenced after a failed close.
                    return
                }
            }

            currentClientSocket = null
            onSuccess()
        } catch (e: Exception) {
            onError(Exception("Failed to disconnect device: ${e.message}"))

        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    override fun unpairBluetoothDevice(
        device: BluetoothPeripheral,
        onError: (Throwable) -> Unit,
        onSuccess: () -> Unit,
    ) {
        // Only an empty address is rejected here. A null address gives null == true, which is
        // false, and continues.
        if (device.address?.isEmpty() == true) {
            onError(Exception("Invalid device address"))
            return
        }
        val remoteDevice = bluetoothAdapter?.getRemoteDevice(device.address)
        if (remoteDevice != null) {
            try {
                // Calls the hidden BluetoothDevice.removeBond through reflection. true means the
                // platform accepted the request, and false is reported through onError.
                val method = remoteDevice::class.java.getMethod("removeBond")
                val result = method.invoke(remoteDevice) as Boolean
                if (result) {
                    onSuccess()
                } else {
                    onError(Exception("Failed to disconnect the device"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onError(Exception("Error disconnecting the device: ${e.message}"))
            }
        } else {
            onError(Exception("${device.address} device not found"))
        }
    }


    override fun getPairedDevices(): List<BluetoothPeripheral> {
        if (!checkPermission()) return emptyList()

        // Wraps every bonded device. The list is empty without permission or without an adapter.
        return bluetoothAdapter?.bondedDevices?.map {
            BluetoothPeripheral(it)
        } ?: emptyList()
    }

    override fun getConnectedDevices(onDeviceConnected: (BluetoothPeripheral) -> Unit) {
        if (!checkPermission()) return
        // Only bonded devices are checked, so a device that is connected but not bonded is never
        // reported.
        val pairedDevices = bluetoothAdapter?.bondedDevices ?: emptyList()
        pairedDevices.forEach {
            println("device list $it")
            // isConnected throws IllegalStateException when reflection fails. That exception is
            // not caught here, so it leaves this method and the remaining devices are not checked.
            if (isConnected(it)) {
                onDeviceConnected(BluetoothPeripheral(it))
            }
        }
    }

}

// Reads the hidden BluetoothDevice.isConnected() through reflection
internal fun isConnected(device: BluetoothDevice): Boolean {
    return try {
        val method = device.javaClass.getMethod("isConnected")
        method.invoke(device) as Boolean
    } catch (e: Exception) {
        // The reflection failure is kept as the cause, and callers receive an unchecked exception
        // rather than false.
        throw IllegalStateException(e)
    }
}
