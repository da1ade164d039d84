/*
 * Answers Android's Bluetooth-readiness questions from system services and the app's granted
 * permissions. It keeps no state, so every call reads the current values. Each public check tests
 * its conditions in a fixed order and returns the first one that fails, so a caller sees exactly
 * one status per call.
 */
package energy.chargee.onboarding.chargeedevice.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import androidx.annotation.RequiresApi

class BluetoothAccessAndroid(private val context: Context) : BluetoothAccess {
    @RequiresApi(Build.VERSION_CODES.S)
    override suspend fun checkBluetoothAvailability(): BluetoothAvailability {
        // The adapter is fetched again on every call, so switching Bluetooth on or off in system
        // settings shows up on the next check.
        val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter

        return when {
            // Bluetooth is tested before location, so when both are switched off the result is
            // NotAvailable, not LocationNotAvailable.
            bluetoothAdapter.isEnabled.not() -> BluetoothAvailability.NotAvailable
            isLocationAvailable().not() -> BluetoothAvailability.LocationNotAvailable
            else -> BluetoothAvailability.Available
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    override suspend fun checkBluetoothPermissionStatus(): BluetoothPermissionStatus {
        return when {
            // A missing Bluetooth permission is reported as Denied even when location permission
            // is also missing. DeniedLocation appears only after the Bluetooth permission is
            // granted.
            isBluetoothPermissionGranted().not() -> BluetoothPermissionStatus.Denied
            isLocationPermissionGranted().not() -> BluetoothPermissionStatus.DeniedLocation
            else -> BluetoothPermissionStatus.Granted
        }
    }

    @SuppressLint("LocationPermissions")
    private fun isLocationAvailable(): Boolean {
        // From API 28, LocationManager reports the location switch directly. Older versions fall
        // back to the secure LOCATION_MODE setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager = context.getSystemService(LocationManager::class.java)
            return locationManager.isLocationEnabled
        } else {
            return try {
                val mode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                mode != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: SettingNotFoundException) {
                // If the setting cannot be read, location counts as off, and the availability
                // check then returns LocationNotAvailable.
                false
            }
        }
    }

    private fun isBluetoothPermissionGranted() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, both the scan and connect permissions must be granted. Having only one
            // of them still gives false.
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 31, the single legacy BLUETOOTH permission decides the result.
            context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Both coarse and fine location must be granted. Holding only coarse gives false, which leads
     * to DeniedLocation.
     */
    private fun isLocationPermissionGranted() =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
