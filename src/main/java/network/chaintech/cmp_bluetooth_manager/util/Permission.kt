package network.chaintech.cmp_bluetooth_manager.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import network.chaintech.cmp_bluetooth_manager.applicationContext

/**
 * True when the app holds the runtime Bluetooth permissions: BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN from Android 12 on, BLUETOOTH and BLUETOOTH_ADMIN before.
 */
fun checkPermission(): Boolean {
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }
    return permissions.all {
        applicationContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
}
