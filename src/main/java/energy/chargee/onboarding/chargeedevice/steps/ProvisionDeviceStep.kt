/*
 * Drives the Wi-Fi provisioning stage of device onboarding. execute reads the device name and the
 * chosen network from the shared context. It passes them, with the proof of possession, to
 * EspProvisioning and turns the outcome into a step result. The context is never modified here:
 * every branch returns the same instance it received, so later steps see exactly what earlier
 * steps stored.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.chargeedevice.provisioning.ProvisioningResult
import energy.chargee.onboarding.core.OnboardingFlow

/**
 * Step that provisions the device using [EspProvisioning].
 *
 * Maps [ProvisioningResult] to [OnboardingFlow.Step.Result]:
 * - [ProvisioningResult.Success]               → [OnboardingFlow.Step.Result.Success]
 * - [ProvisioningResult.AuthenticationFailure] → [OnboardingFlow.Step.Result.Failure]
 * - [ProvisioningResult.UnknownFailure]        → [OnboardingFlow.Step.Result.Failure]
 *
 * Returns [OnboardingFlow.Step.Result.InputRequired] when no WiFi network has been selected yet.
 *
 * This step requires [ChargeeDeviceOnboardingContext.deviceName] to be non-null, which is
 * populated by [FindDeviceStep].
 */
class ProvisionDeviceStep(
    private val espProvisioning: EspProvisioning,
) : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.ProvisionDevice

    override suspend fun execute(
        context: ChargeeDeviceOnboardingContext,
    ): OnboardingFlow.Step.Result<ChargeeDeviceOnboardingContext> {
        // This check runs before the Wi-Fi configuration check, so a missing name throws
        // IllegalArgumentException even when no network has been chosen yet. It signals a wrong
        // step order, not a user-facing failure.
        val deviceName = requireNotNull(context.deviceName) {
            "deviceName must be set by FindDeviceStep before ProvisionDeviceStep runs"
        }

        // A null here is a normal pause, not an error: the step returns InputRequired with the
        // unchanged context and never contacts the device.
        val config = context.selectedWifiConfiguration
            ?: return OnboardingFlow.Step.Result.InputRequired(context, false)

        // The when has no else branch, so adding a ProvisioningResult variant will not compile
        // until it is mapped here.
        return when (
            espProvisioning.provisionDevice(
                deviceName = deviceName,
                proofOfPossession = context.proofOfPossession,
                ssid = config.ssid,
                passphrase = config.password,
            )
        ) {
            ProvisioningResult.Success -> OnboardingFlow.Step.Result.Success(context)
            ProvisioningResult.AuthenticationFailure -> OnboardingFlow.Step.Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.AuthenticationFailure,
            )
            ProvisioningResult.UnknownFailure -> OnboardingFlow.Step.Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.ProvisioningFailure,
            )
        }
    }
}
