/*
 * The two kinds of charger device, given when one is registered.
 */
package energy.chargee.data.chargeedevice.enums

enum class ChargeeDeviceType { Sparky, Flint }
