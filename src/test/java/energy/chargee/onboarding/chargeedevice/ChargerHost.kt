/*
 * Does the host app's part for the example and the tests, under Robolectric: the user's
 * permissions, Bluetooth with chargers nearby, Wi-Fi networks in range, and Koin with the module's
 * bindings, the Context and the backend stand-in as the five repositories.
 */
package energy.chargee.onboarding.chargeedevice

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import energy.chargee.backend.InMemoryBackend
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.data.flint.repositories.FlintRepository
import energy.chargee.data.smartmeter.repositories.SmartMeterRepository
import energy.chargee.data.sparky.repositories.SparkyRepository
import org.koin.core.parameter.parametersOf
import org.koin.dsl.binds
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.net.wifi.WifiConfiguration as SavedNetwork

object ChargerHost {
    const val ADDRESS = "address-1"

    private val app get() = RuntimeEnvironment.getApplication()
    val bluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter!!

    val bluetoothPermissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val locationPermissions =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    fun grantPermissions(vararg permissions: String = bluetoothPermissions + locationPermissions) =
        shadowOf(app).grantPermissions(*permissions)

    /** Turns Bluetooth on, with a charger of each name in range. */
    fun chargersNearby(vararg names: String) {
        shadowOf(bluetoothAdapter).setEnabled(true)
        val devices = names.mapIndexed { i, name ->
            bluetoothAdapter.getRemoteDevice("00:11:22:33:44:%02X".format(i)).also { shadowOf(it).setName(name) }
        }
        shadowOf(bluetoothAdapter).setBondedDevices(devices.toSet())
    }

    /** Puts secured networks in range, each as SSID to signal level; [saved] holds the passwords the phone knows. */
    fun wifiInRange(networks: Map<String, Int>, saved: Map<String, String> = emptyMap()) {
        val wifiManager = app.getSystemService(WifiManager::class.java)
        shadowOf(wifiManager).setScanResults(
            networks.map { (ssid, level) ->
                @Suppress("DEPRECATION")
                ScanResult().apply {
                    SSID = ssid
                    this.level = level
                    capabilities = "[WPA2-PSK-CCMP][ESS]"
                }
            },
        )
        @Suppress("DEPRECATION")
        saved.forEach { (ssid, password) ->
            wifiManager.addNetwork(SavedNetwork().apply { SSID = "\"$ssid\""; preSharedKey = "\"$password\"" })
        }
    }

    /** Starts Koin as the app does and gets a session for [ADDRESS] and [type]. */
    fun session(backend: InMemoryBackend, type: ChargeeDeviceType): ChargeeDeviceOnboardingSession {
        val hostBindings = module {
            single<Context> { app }
            single { backend } binds arrayOf(
                ChargeeDeviceRepository::class,
                FeatureFlagsRepository::class,
                FlintRepository::class,
                SparkyRepository::class,
                SmartMeterRepository::class,
            )
        }
        val koin = koinApplication {
            modules(chargeeDeviceOnboardingModule, chargeeDeviceOnboardingModuleAndroid, hostBindings)
        }.koin
        return koin.get { parametersOf(ADDRESS, type) }
    }
}
