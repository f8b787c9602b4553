/*
 * Exercises the Android BluetoothManager under Robolectric through its public interface, plus
 * reflection into AndroidBluetoothManager's private socket fields. Each test starts from a fresh
 * androidx.startup state with both permissions granted. It then drives the manager in two ways:
 * broadcasts, which idling the main looper in send delivers at once, and calls whose work ends on
 * other threads, which awaitUntil polls for. Callbacks append to reported and errors in arrival
 * order, so assertions check sequence as well as content. ListeningAdapter replaces the adapter
 * shadow in one test.
 */
package network.chaintech.cmp_bluetooth_manager

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.TimeoutCancellationException
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState.CONNECTED
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState.CONNECTING
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState.DISCONNECTED
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothConnectionState.ERROR
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceModel
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothDeviceType
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothScanState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothServerConnectionState
import network.chaintech.cmp_bluetooth_manager.modle.BluetoothState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothServerSocket

/**
 * A is the device that every connect, pair and disconnect targets; B is only a second found,
 * bonded or compared device.
 */
private const val A = "00:11:22:33:44:01"
private const val B = "00:11:22:33:44:02"
private const val OTHER_UUID = "0000110a-0000-1000-8000-00805f9b34fb"

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
    private lateinit var manager: BluetoothManager
    /** What the manager reports (states, found addresses) and its errors, from any thread. */
    private val reported = CopyOnWriteArrayList<Any?>()
    private val errors = CopyOnWriteArrayList<Throwable>()

    @Before
    fun start() {
        // Each test is a new app process: forget the previous test's app start, then start as Android does.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Clearing sInstance first means isEagerlyInitialized reflects this provider run, not an
        // AppInitializer cached by an earlier test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Granted before the manager exists; one test revokes them later to check that each call
        // then fails through onError.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        manager = BluetoothManager()
    }

    /**
     * Tests rely on shadow settings made through one device(A) call being visible through later
     * calls for the same address.
     */
    private fun device(address: String) = adapter.getRemoteDevice(address)

    /** The socket that the shadowed device hands out for any uuid. */
    private fun socket() = device(A).createRfcommSocketToServiceRecord(UUID.fromString(OTHER_UUID))

    /**
     * Every intent carries both extras; state defaults to ERROR, which BluetoothStateReceiver
     * ignores, and device may be a null extra.
     */
    private fun send(action: String, device: BluetoothDevice? = null, state: Int = BluetoothAdapter.ERROR) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Idling delivers the broadcast to registered receivers before send returns, so the next
        // assertion already sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 10 ms for up to 5 s; check throws once the deadline passes, so the test fails
     * instead of hanging.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Reflection on AndroidBluetoothManager works only because the factory returns that class
     * here.
     */
    private fun field(name: String) = AndroidBluetoothManager::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(manager)

    /**
     * Non-null once a client socket is stored, whether it comes from an outgoing connect or from a
     * client the server accepted.
     */
    private fun connectedSocket() = field("currentClientSocket")

    private fun connect(uuid: String = OTHER_UUID, timeout: Long = 5000) =
        manager.connectToDevice(BluetoothPeripheral(device(A)), uuid, { reported += it }, { errors += it }, timeout)

    /**
     * Found devices are logged by address and scan states as enum values, so one list shows how
     * they interleave.
     */
    private fun scan() = manager.startScan({ reported += it.address }, { reported += it }, { errors += it })

    @Test
    fun startRunsTheInitializerFromTheManifestAndGivesTheLocalDevice() {
        // True only when the initializer ran from the manifest during setupContentProvider, not on
        // a later lazy request.
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(BluetoothContextInitializer::class.java))
        adapter.name = "Pixel"
        shadowOf(adapter).setAddress("00:11:22:33:44:55")
        assertEquals(BluetoothDeviceModel("Pixel", "00:11:22:33:44:55"), manager.getDeviceName { errors += it })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun bluetoothStateFollowsTheAdapterAndAclBroadcasts() {
        // Pairs the state with just the peripheral's address; before any ACL broadcast that
        // address is empty.
        fun state() = manager.bluetoothState.value.let { it.first to it.second.address }
        assertEquals(BluetoothState.IDLE to "", state())
        send(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_OFF)
        assertEquals(BluetoothState.BLUETOOTH_DISABLED to "", state())
        // TURNING_ON is neither on nor off, so the state receiver makes no call and DISABLED
        // stays.
        send(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_TURNING_ON)
        assertEquals(BluetoothState.BLUETOOTH_DISABLED to "", state())
        send(BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_ON)
        assertEquals(BluetoothState.BLUETOOTH_ENABLED to "", state())
        // ACL broadcasts replace the peripheral too, moving its address from empty to A.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(A))
        assertEquals(BluetoothState.DEVICE_CONNECTED to A, state())
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(A))
        assertEquals(BluetoothState.DEVICE_DISCONNECTED to A, state())
    }

    @Test
    fun startScanReportsEachDeviceOnceAndTheScanState() {
        scan()
        send(BluetoothDevice.ACTION_FOUND, device(A))
        scan() // a new scan replaces the receivers and keeps the devices seen
        assertTrue(adapter.isDiscovering)
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        // B arrives twice but is logged once.
        listOf(A, B, B).forEach { send(BluetoothDevice.ACTION_FOUND, device(it)) }
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Trace: A from the first scan, SCANNING from DISCOVERY_STARTED, B once, then STOPPED;
        // calling startScan itself adds no state.
        assertEquals(listOf(A, BluetoothScanState.SCANNING, B, BluetoothScanState.STOPPED), reported)
    }

    @Test
    fun stopScanCancelsDiscovery() {
        scan()
        manager.stopScan()
        assertFalse(adapter.isDiscovering)
    }

    @Test
    @Config(shadows = [ListeningAdapter::class])
    fun makeDeviceVisibleServesTheFirstClientOrReportsAFailureToListen() {
        shadowOf(adapter).setEnabled(true)
        manager.makeDeviceVisible(OTHER_UUID, { errors += it }, { reported += it })
        awaitUntil { ListeningAdapter.listened != null }
        val (name, uuid, server) = ListeningAdapter.listened!!
        assertEquals("bluetooth-lib" to UUID.fromString(OTHER_UUID), name to uuid)
        // deviceConnected hands the manager's pending accept a client socket for A and returns
        // that same socket.
        val client = Shadow.extract<ShadowBluetoothServerSocket>(server).deviceConnected(device(A))
        // The first client is kept, with no error, until it is disconnected.
        awaitUntil { connectedSocket() === client }
        manager.disconnectDevice(BluetoothPeripheral(device(A)), { errors += it }, {})
        assertFalse(client.isConnected)
        assertTrue(errors.isEmpty())

        shadowOf(adapter).setEnabled(false)
        manager.makeDeviceVisible(OTHER_UUID, { errors += it }, { reported += it })
        awaitUntil { errors.isNotEmpty() }
        // Both calls log LISTENING, including the one that fails, so it marks the attempt rather
        // than success.
        assertEquals(listOf(BluetoothServerConnectionState.LISTENING, BluetoothServerConnectionState.LISTENING), reported)
        assertEquals("Bluetooth is off", errors.single().message)
    }

    @Test
    fun connectToDeviceConnectsAndFollowsTheAclBroadcasts() {
        connect()
        awaitUntil { connectedSocket() != null }
        assertTrue(socket().isConnected)
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(A))
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(A))
        // CONNECTED and DISCONNECTED come from the ACL broadcasts; the socket connect alone yields
        // only CONNECTING.
        assertEquals(listOf(CONNECTING, CONNECTED, DISCONNECTED), reported)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun failedConnectEndsInErrorOrTriesTheFallbackForTheServiceUuid() {
        shadowOf(socket()).blockConnect() // a device that doesn't answer
        // blockConnect leaves the connect hanging, so the 100 timeout expires first.
        connect(timeout = 100)
        awaitUntil { errors.isNotEmpty() }
        assertEquals(listOf(CONNECTING, ERROR), reported)
        // The timeout surfaces as the coroutine exception itself, and the socket stays
        // unconnected.
        assertTrue(errors.single() is TimeoutCancellationException && !socket().isConnected)
        reported.clear()
        errors.clear()

        socket().close() // a closed socket fails to connect
        shadowOf(adapter).setEnabled(true)
        connect()
        awaitUntil { ERROR in reported }
        // A plain connect failure with OTHER_UUID reports ERROR without calling onError, unlike
        // the timeout.
        assertTrue(errors.isEmpty())

        reported.clear()
        // The shared socket is still closed, so this succeeds only through a second socket made
        // for SERVICE_UUID.
        connect(AndroidBluetoothManager.SERVICE_UUID)
        awaitUntil { connectedSocket() != null }
        assertNotSame(socket(), connectedSocket())
        // Only CONNECTING is reported: no ACL broadcast was sent, so CONNECTED does not appear.
        assertEquals(listOf(CONNECTING), reported)
        assertTrue(errors.isEmpty())

        shadowOf(adapter).setEnabled(false) // the fallback socket can't be made either
        connect(AndroidBluetoothManager.SERVICE_UUID)
        awaitUntil { errors.isNotEmpty() }
        assertEquals(ERROR, reported.last())
    }

    @Test
    fun disconnectDeviceClosesTheConnectedSocket() {
        connect()
        awaitUntil { connectedSocket() != null }
        manager.disconnectDevice(BluetoothPeripheral(device(A)), { errors += it }, { reported += "disconnected" })
        // No wait is needed, because onSuccess has run before disconnectDevice returns.
        assertEquals("disconnected", reported.last())
        assertFalse(socket().isConnected)
    }

    @Test
    fun unpairRemovesTheBond() {
        shadowOf(device(A)).setCreatedBond(true)
        device(A).createBond()
        manager.unpairBluetoothDevice(BluetoothPeripheral(device(A)), { errors += it }, { reported += "unpaired" })
        assertEquals(listOf("unpaired"), reported)
        // Unpairing must clear the bond state itself, not just call onSuccess.
        assertEquals(BluetoothDevice.BOND_NONE, device(A).bondState)
    }

    @Test
    fun unpairRejectsAnEmptyAddressAndReportsAFailedRemoval() {
        // A peripheral built from null has an empty address, which is rejected before any removal
        // is tried.
        manager.unpairBluetoothDevice(BluetoothPeripheral(null), { errors += it }, { reported += "unpaired" })
        // A has no bond in this test, and removing it is expected to fail through onError.
        manager.unpairBluetoothDevice(BluetoothPeripheral(device(A)), { errors += it }, { reported += "unpaired" })
        assertEquals(listOf("Invalid device address", "Failed to disconnect the device"), errors.map { it.message })
        assertTrue(reported.isEmpty())
    }

    @Test
    fun getPairedDevicesGivesTheBondedDevices() {
        shadowOf(adapter).setBondedDevices(setOf(device(A), device(B)))
        assertEquals(setOf(A, B), manager.getPairedDevices().map { it.address }.toSet())
    }

    @Test
    fun getConnectedDevicesReportsOnlyConnectedBondedDevices() {
        shadowOf(device(A)).setConnected(true)
        shadowOf(device("00:11:22:33:44:03")).setConnected(true)
        shadowOf(adapter).setBondedDevices(setOf(device(A), device(B)))
        manager.getConnectedDevices { reported += it.address }
        // Only A is both bonded and connected; B is bonded but not connected, and the third device
        // is connected but not bonded.
        assertEquals(listOf(A), reported)
    }

    @Test
    fun withoutPermissionsJobsReportAnErrorAndTouchNothing() {
        shadowOf(adapter).setBondedDevices(setOf(device(A)))
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        scan()
        assertEquals(BluetoothDeviceModel(), manager.getDeviceName { errors += it })
        manager.makeDeviceVisible(OTHER_UUID, { errors += it }, { reported += it })
        connect()
        // One error each from scan, getDeviceName, makeDeviceVisible and connect.
        assertEquals(4, errors.size)
        assertFalse(adapter.isDiscovering)
        // getPairedDevices has no onError and returns an empty list, and connect logged no
        // CONNECTING.
        assertTrue(manager.getPairedDevices().isEmpty() && reported.isEmpty())
    }

    @Test
    fun releaseUnregistersTheReceiversAndClosesTheConnection() {
        scan()
        connect()
        awaitUntil { connectedSocket() != null }
        // Checked with no wait, so release closes the client socket before it returns.
        manager.release {}
        assertFalse(socket().isConnected)
        // A server socket still waiting for a client is closed too.
        manager.makeDeviceVisible(OTHER_UUID, {}, {})
        awaitUntil { field("currentServerSocket") != null }
        val server = field("currentServerSocket") as BluetoothServerSocket
        manager.release {}
        // accept on the server socket that release closed fails with this message.
        assertEquals("Socket closed", runCatching { server.accept(1) }.exceptionOrNull()?.message)
        reported.clear()
        // After release no receiver is registered, so these broadcasts log nothing and
        // bluetoothState stays IDLE.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        send(BluetoothDevice.ACTION_FOUND, device(B))
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device(A))
        assertTrue(reported.isEmpty())
        assertEquals(BluetoothState.IDLE, manager.bluetoothState.value.first)
    }

    @Test
    fun peripheralGivesTheDeviceViewOrItsFallbacks() {
        val uuid = "0000110b-0000-1000-8000-00805f9b34fb"
        shadowOf(device(A)).apply {
            setName("Watch")
            setUuids(arrayOf(ParcelUuid.fromString(uuid)))
            setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.WEARABLE))
        }
        val watch = BluetoothPeripheral(device(A))
        // address, name and uuid come straight from the device; the major class WEARABLE gives
        // type WEARABLE.
        assertEquals(listOf(A, "Watch", uuid, BluetoothDeviceType.WEARABLE), listOf(watch.address, watch.name, watch.uuid, watch.type))
        val none = BluetoothPeripheral(null)
        // With no device: empty address and uuid, name Unknown, type UNCATEGORIZED.
        assertEquals(listOf("", "Unknown", "", BluetoothDeviceType.UNCATEGORIZED), listOf(none.address, none.name, none.uuid, none.type))
    }

    @Test
    fun peripheralsCompareByUuid() {
        // A and B share one uuid, so equality by uuid can be told apart from equality by address.
        listOf(A, B).forEach { shadowOf(device(it)).setUuids(arrayOf(ParcelUuid.fromString(OTHER_UUID))) }
        val a = BluetoothPeripheral(device(A))
        assertEquals(a, BluetoothPeripheral(device(A)))
        assertEquals(a.hashCode(), BluetoothPeripheral(device(A)).hashCode())
        assertEquals(a, BluetoothPeripheral(device(B)))
        assertNotEquals(a, BluetoothPeripheral(null))
        assertNotEquals(a, OTHER_UUID)
    }

    /** Records the RFCOMM server that the adapter listens on, or fails while Bluetooth is off. */
    @Implements(BluetoothAdapter::class)
    class ListeningAdapter : ShadowBluetoothAdapter() {
        @Implementation
        override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket {
            if (!isEnabled) throw IOException("Bluetooth is off") // as Android fails to listen then
            // Delegating keeps Robolectric's server socket, so deviceConnected can be driven on
            // it.
            return super.listenUsingRfcommWithServiceRecord(name, uuid).also { listened = Triple(name, uuid, it) }
        }

        companion object {
            /**
             * Volatile because the manager's listening thread writes it while the test thread
             * polls it.
             */
            @Volatile
            var listened: Triple<String, UUID, BluetoothServerSocket>? = null
        }
    }
}
