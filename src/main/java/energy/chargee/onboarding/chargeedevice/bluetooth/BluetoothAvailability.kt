/*
 * Availability outcome: ready, Bluetooth off, or location services off.
 */
package energy.chargee.onboarding.chargeedevice.bluetooth

enum class BluetoothAvailability { Available, NotAvailable, LocationNotAvailable }
