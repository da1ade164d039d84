/*
 * Permission outcome: all granted, Bluetooth denied, or location denied.
 */
package energy.chargee.onboarding.chargeedevice.bluetooth

enum class BluetoothPermissionStatus { Granted, Denied, DeniedLocation }
