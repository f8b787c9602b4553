/*
 * Captures the application context at app start through an androidx.startup Initializer, storing
 * it in a lateinit property that BluetoothManager() reads later.
 */
package network.chaintech.cmp_bluetooth_manager

import android.content.Context
import androidx.startup.Initializer

/**
 * Set by BluetoothContextInitializer when the app starts; read by BluetoothManager().
 */
internal lateinit var applicationContext: Context

class BluetoothContextInitializer : Initializer<BluetoothContext> {
    override fun create( context: Context): BluetoothContext {
        // Keeps the application-level context rather than the passed one, so no shorter-lived
        // component is retained.
        applicationContext = context.applicationContext
        return BluetoothContext
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
