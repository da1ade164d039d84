/*
 * Contract for checking Bluetooth readiness and permissions before onboarding.
 */
package energy.chargee.onboarding.chargeedevice.bluetooth

interface BluetoothAccess {
    suspend fun checkBluetoothAvailability(): BluetoothAvailability

    suspend fun checkBluetoothPermissionStatus(): BluetoothPermissionStatus
}
