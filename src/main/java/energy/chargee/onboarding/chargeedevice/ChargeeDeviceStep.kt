/*
 * Models the states of a charger-device onboarding step as serializable variants, each carrying a
 * step id and a status. Callbacks are marked @Transient, so serialization keeps only the data, and
 * a decoded step falls back to no-op lambdas until the producer rebuilds it.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.onboarding.chargeedevice.wifi.WifiNetwork
import energy.chargee.onboarding.core.OnboardingErrorCode
import energy.chargee.onboarding.core.state.OnboardingStep
import energy.chargee.onboarding.core.state.OnboardingStepStatus
import energy.chargee.utils.wifi.WifiConfiguration
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChargeeDeviceStep : OnboardingStep<ChargeeDeviceStepId> {
    @Serializable
    data class Running(
        override val id: ChargeeDeviceStepId,
        val status: OnboardingStepStatus = OnboardingStepStatus.Running,
    ) : ChargeeDeviceStep

    /**
     * Data class equality also compares the retry lambda by reference, so two failures with the
     * same error but new callbacks are unequal.
     */
    @Serializable
    data class Failure(
        override val id: ChargeeDeviceStepId,
        val status: OnboardingStepStatus = OnboardingStepStatus.Failure,
        val error: OnboardingErrorCode,
        @Transient
        val retry: () -> Unit = {},
    ) : ChargeeDeviceStep

    /**
     * The previous SSID and password default to null, so selection can start with nothing
     * prefilled.
     */
    @Serializable
    data class AwaitingWifiSelection(
        override val id: ChargeeDeviceStepId = ChargeeDeviceStepId.ProvisionDevice,
        val status: OnboardingStepStatus,
        val availableWifiNetworks: List<WifiNetwork>,
        val previousSsid: String? = null,
        val previousPassword: String? = null,
        @Transient
        val selectWifi: (WifiConfiguration) -> Unit = { _ -> },
        @Transient
        val rescan: () -> Unit = {}
    ) : ChargeeDeviceStep


    /**
     * The status defaults to WaitingForInput, and the step stays there until
     * confirmCorrectionFactor is invoked.
     */
    @Serializable
    data class AwaitingCorrectionFactor(
        override val id: ChargeeDeviceStepId = ChargeeDeviceStepId.CorrectionFactor,
        val status: OnboardingStepStatus = OnboardingStepStatus.WaitingForInput,
        @Transient
        val confirmCorrectionFactor: () -> Unit = {},
    ) : ChargeeDeviceStep
}
