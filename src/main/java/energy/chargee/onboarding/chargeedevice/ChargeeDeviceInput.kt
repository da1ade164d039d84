/*
 * Defines the user actions fed into the device onboarding flow, all encodable with
 * kotlinx.serialization.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.utils.wifi.WifiConfiguration
import kotlinx.serialization.Serializable

/**
 * Being sealed, its serializer covers all four variants without module registration.
 */
@Serializable
sealed interface ChargeeDeviceInput {
    @Serializable
    data object Retry : ChargeeDeviceInput

    @Serializable
    data class SelectWifi(val wifi: WifiConfiguration) : ChargeeDeviceInput

    @Serializable
    data object RescanWifi : ChargeeDeviceInput

    @Serializable
    data object ConfirmCorrectionFactor : ChargeeDeviceInput
}
