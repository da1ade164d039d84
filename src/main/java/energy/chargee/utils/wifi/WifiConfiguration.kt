/*
 * Pairs a network SSID with a password that defaults to null when omitted.
 */
package energy.chargee.utils.wifi

import kotlinx.serialization.Serializable

@Serializable
data class WifiConfiguration(
    val ssid: String,
    val password: String? = null
)
