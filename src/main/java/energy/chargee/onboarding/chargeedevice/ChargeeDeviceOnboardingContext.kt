/*
 * Holds onboarding state as an immutable value: only the device prefix and proof of possession are
 * required; timing, device identity, networks and Wi-Fi choice start null or empty.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.onboarding.chargeedevice.wifi.WifiNetwork
import energy.chargee.utils.wifi.WifiConfiguration
import kotlin.time.Instant

data class ChargeeDeviceOnboardingContext(
	val devicePrefix: String,
	val proofOfPossession: String,
	val startTime: Instant? = null,
	val deviceName: String? = null,
	val deviceUuid: String? = null,
	val availableWifiNetworks: List<WifiNetwork> = emptyList(),
	val selectedWifiConfiguration: WifiConfiguration? = null,
)
