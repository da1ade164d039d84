/*
 * Asks the device found earlier which Wi-Fi networks it can see, then stores them in the context
 * with the strongest signal first. It depends on deviceName having been set by an earlier step.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.core.OnboardingFlow

class FindWifiNetworksStep(
    private val espProvisioning: EspProvisioning,
) : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.FindWifiNetworks

    override suspend fun execute(context: ChargeeDeviceOnboardingContext): Result<ChargeeDeviceOnboardingContext> {
        // A null deviceName throws IllegalArgumentException instead of returning a Failure,
        // because it means the steps ran out of order.
        val deviceName = requireNotNull(context.deviceName) {
            "deviceName must be set by FindDeviceStep before FindWifiNetworksStep runs"
        }

        // Sorted by descending rssi, so with readings of -40 and -70 the -40 network comes first.
        val wifiNetworks = espProvisioning.scanWifiNetworks(
            deviceName = deviceName,
            proofOfPossession = context.proofOfPossession
        ).sortedByDescending { it.rssi }

        // An empty scan fails the step and returns the context unchanged.
        if (wifiNetworks.isEmpty()) {
            return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.NoWifiNetworksFound
            )
        }

        return Result.Success(
            context = context.copy(availableWifiNetworks = wifiNetworks)
        )
    }
}
