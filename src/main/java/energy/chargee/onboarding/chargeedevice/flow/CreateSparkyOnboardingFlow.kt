/*
 * Builds the Sparky onboarding flow by reusing the generic Chargee device onboarding flow and then
 * declaring one Sparky verification step after it. The generic part gets the device type fixed to
 * Sparky, and the verification step gets the Sparky and smart-meter repositories. The same
 * addressUuid is passed to both parts, so they work on the same address.
 */
package energy.chargee.onboarding.chargeedevice.flow

import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.data.smartmeter.repositories.SmartMeterRepository
import energy.chargee.data.sparky.repositories.SparkyRepository
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingConfig
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccess
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.chargeedevice.steps.VerifySparkyStep
import energy.chargee.onboarding.core.OnboardingFlow
import energy.chargee.onboarding.core.createOnboardingFlow

/**
 * Creates the generic Chargee device onboarding flow for a Sparky and appends the
 * sparky-specific data validation.
 */
fun createSparkyOnboardingFlow(
    addressUuid: String,

    bluetoothAccess: BluetoothAccess,
    espProvisioning: EspProvisioning,
    chargeeDeviceRepository: ChargeeDeviceRepository,
    featureFlagsRepository: FeatureFlagsRepository,
    sparkyRepository: SparkyRepository,
    smartMeterRepository: SmartMeterRepository
): OnboardingFlow<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext> = createOnboardingFlow("sparky") {
    // Pulls in the generic steps with the device type fixed to Sparky. Only the bluetooth,
    // provisioning, device and feature-flag dependencies go there; the Sparky and smart-meter
    // repositories are used only by the verification step below.
    extend(
        createChargeeDeviceOnboardingFlow(
            addressUuid = addressUuid,
            deviceType = ChargeeDeviceType.Sparky,

            bluetoothAccess = bluetoothAccess,
            espProvisioning = espProvisioning,
            chargeeDeviceRepository = chargeeDeviceRepository,
            featureFlagsRepository = featureFlagsRepository
        )
    )
    // Declared after the generic steps. Its timeout comes from the shared
    // ChargeeDeviceOnboardingConfig.validateDataTimeout rather than from a value chosen here.
    step(
        step = VerifySparkyStep(
            addressUuid = addressUuid,
            sparkyRepository = sparkyRepository,
            smartMeterRepository = smartMeterRepository
        ),
        timeout = ChargeeDeviceOnboardingConfig.validateDataTimeout
    )
}
