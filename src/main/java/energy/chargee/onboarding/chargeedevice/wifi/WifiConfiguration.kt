/*
 * Pairs a network SSID with a password that defaults to null when omitted.
 */
package energy.chargee.onboarding.chargeedevice.wifi

data class WifiConfiguration(
    val ssid: String,
    val password: String? = null
)
