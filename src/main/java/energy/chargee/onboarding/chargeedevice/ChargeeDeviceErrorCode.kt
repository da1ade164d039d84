/*
 * Defines a closed set of stateless onboarding failure reasons for the device step, each a
 * serializable singleton usable wherever an OnboardingErrorCode is expected.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.onboarding.core.OnboardingErrorCode
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChargeeDeviceErrorCode : OnboardingErrorCode {
    @Serializable
    data object BluetoothNotAvailable : ChargeeDeviceErrorCode

    @Serializable
    data object LocationNotAvailable : ChargeeDeviceErrorCode

    @Serializable
    data object BluetoothPermissionDenied : ChargeeDeviceErrorCode

    @Serializable
    data object LocationPermissionDenied : ChargeeDeviceErrorCode

    @Serializable
    data object NoDeviceFound : ChargeeDeviceErrorCode

    @Serializable
    data object AlreadyRegistered : ChargeeDeviceErrorCode

    @Serializable
    data object RegistrationFailure : ChargeeDeviceErrorCode

    @Serializable
    data object NoWifiNetworksFound : ChargeeDeviceErrorCode

    @Serializable
    data object AuthenticationFailure : ChargeeDeviceErrorCode

    /**
     * As a data object, its toString is its bare name, and any instance compares equal by type.
     */
    @Serializable
    data object ProvisioningFailure : ChargeeDeviceErrorCode
}
