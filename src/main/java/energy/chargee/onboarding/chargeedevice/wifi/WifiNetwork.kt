/*
 * Serializable Wi-Fi network entry holding its SSID, signal strength and whether it is secured.
 */
package energy.chargee.onboarding.chargeedevice.wifi

import kotlinx.serialization.Serializable

@Serializable
data class WifiNetwork(
    val ssid: String,
    val rssi: Int,
    val secure: Boolean,
)
