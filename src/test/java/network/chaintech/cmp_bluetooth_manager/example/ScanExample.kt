/*
 * Runs one scan end to end under Robolectric, printing whatever each startScan callback receives.
 * The provider start and permission grant come first, because the manager is built from state they
 * set. Discovery broadcasts then go out through the app, each followed by idling the main looper
 * so that receivers run before the next send.
 */
package network.chaintech.cmp_bluetooth_manager.example

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import network.chaintech.cmp_bluetooth_manager.BluetoothManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Scans for devices as an app would, with Robolectric as Android. Not part of the test run:
 * mvn test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun scan() {
        // Android starts the library's InitializationProvider; the user grants the permissions.
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

        // Built only after the provider has run, since the Android factory reads the context that
        // its initializer stores.
        val manager = BluetoothManager()
        manager.startScan(
            onDeviceFound = { println("found ${it.name} ${it.address}") },
            onScanStateChanged = { println("scan $it") },
            onError = { println("error $it") }
        )

        // The Bluetooth stack finds two devices, one of them twice.
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
        val headset = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("Headset") }
        val watch = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("Watch") }
        fun send(action: String, device: BluetoothDevice? = null) {
            app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            // Receivers run on the main looper, so idling it delivers this broadcast before send
            // returns.
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        // The tests expect a repeated device to be reported once, so the second headset broadcast
        // prints no new found line.
        listOf(headset, watch, headset).forEach { send(BluetoothDevice.ACTION_FOUND, it) }
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
}
