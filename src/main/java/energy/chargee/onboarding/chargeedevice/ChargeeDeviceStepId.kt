/*
 * Names the onboarding steps; serializable so step ids can be encoded.
 */
package energy.chargee.onboarding.chargeedevice

import kotlinx.serialization.Serializable

@Serializable
enum class ChargeeDeviceStepId {
    FindDevice,
    RegisterDevice,
    CorrectionFactor,
    FindWifiNetworks,
    ProvisionDevice,
    VerifyDevice,
}
