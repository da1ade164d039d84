/*
 * Builds the Flint onboarding flow by reusing the generic Chargee device flow with the device type
 * fixed to Flint, then adding one Flint verification step. The inner flow uses the same step ID
 * and context types as this flow. Its steps come first, and VerifyFlintStep runs after
 * provisioning.
 */
package energy.chargee.onboarding.chargeedevice.flow

import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.data.flint.repositories.FlintRepository
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingConfig
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccess
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.chargeedevice.steps.VerifyFlintStep
import energy.chargee.onboarding.core.createOnboardingFlow

fun createFlintOnboardingFlow(
    addressUuid: String,
    bluetoothAccess: BluetoothAccess,
    espProvisioning: EspProvisioning,
    chargeeDeviceRepository: ChargeeDeviceRepository,
    featureFlagsRepository: FeatureFlagsRepository,
    flintRepository: FlintRepository,
) = createOnboardingFlow<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>("flint") {

    // Every argument is passed through unchanged except deviceType, which is fixed to Flint.
    extend(
        createChargeeDeviceOnboardingFlow(
            addressUuid = addressUuid,
            deviceType = ChargeeDeviceType.Flint,
            bluetoothAccess = bluetoothAccess,
            espProvisioning = espProvisioning,
            chargeeDeviceRepository = chargeeDeviceRepository,
            featureFlagsRepository = featureFlagsRepository
        )
    )

    // Verification is limited by validateDataTimeout instead of the per-device stepTimeout used by
    // the reused steps.
    step(VerifyFlintStep(addressUuid, flintRepository), timeout = ChargeeDeviceOnboardingConfig.validateDataTimeout)
}
