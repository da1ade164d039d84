/*
 * The two statuses a charger device record can hold.
 */
package energy.chargee.data.chargeedevice.enums

enum class ChargeeDeviceStatus { Online, Offline }
