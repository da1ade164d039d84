/*
 * Builds the common onboarding sequence for a Chargee device of a given type at an address. The
 * device is found over Bluetooth, registered unless the context already holds a device UUID, and
 * given its correction factor. Wi-Fi networks are then scanned unless one is already selected, and
 * finally the device is provisioned. All steps share one ChargeeDeviceOnboardingContext, whose
 * deviceUuid and selectedWifiConfiguration control the two conditional steps.
 */
package energy.chargee.onboarding.chargeedevice.flow

import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingConfig
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccess
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.chargeedevice.steps.CorrectionFactorStep
import energy.chargee.onboarding.chargeedevice.steps.FindDeviceStep
import energy.chargee.onboarding.chargeedevice.steps.FindWifiNetworksStep
import energy.chargee.onboarding.chargeedevice.steps.ProvisionDeviceStep
import energy.chargee.onboarding.chargeedevice.steps.RegisterDeviceStep
import energy.chargee.onboarding.core.createOnboardingFlow
import energy.chargee.onboarding.core.policies.ExponentialBackoffRetry

fun createChargeeDeviceOnboardingFlow(
    addressUuid: String,
    deviceType: ChargeeDeviceType,
    bluetoothAccess: BluetoothAccess,
    espProvisioning: EspProvisioning,
    chargeeDeviceRepository: ChargeeDeviceRepository,
    featureFlagsRepository: FeatureFlagsRepository,
) = createOnboardingFlow<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>("chargee-device") {
    // Discovery is limited by the shared stepTimeout from ChargeeDeviceOnboardingConfig, and so
    // are the Wi-Fi scan and provisioning steps.
    step(FindDeviceStep(bluetoothAccess, espProvisioning), timeout = ChargeeDeviceOnboardingConfig.stepTimeout)

    // The predicate reads the context, so a deviceUuid that is already present leaves out
    // registration.
    whenTrue({ ctx -> ctx.deviceUuid == null }) {
        step(RegisterDeviceStep(addressUuid, deviceType, chargeeDeviceRepository))
    }

    step(CorrectionFactorStep(addressUuid, featureFlagsRepository))

    // If a Wi-Fi configuration is already chosen in the context, the network scan is left out.
    whenTrue({ ctx -> ctx.selectedWifiConfiguration == null }) {
        step(FindWifiNetworksStep(espProvisioning), timeout = ChargeeDeviceOnboardingConfig.stepTimeout)
    }

    // Provisioning retries with exponential backoff up to provisioningMaxAttempts. An
    // AuthenticationFailure makes shouldRetry return false, so that error ends the step without
    // another attempt.
    step(
        ProvisionDeviceStep(espProvisioning),
        retryPolicy = ExponentialBackoffRetry(
            ChargeeDeviceOnboardingConfig.provisioningMaxAttempts,
            shouldRetry = { it !is ChargeeDeviceErrorCode.AuthenticationFailure },
        ),
        timeout = ChargeeDeviceOnboardingConfig.stepTimeout
    )
}
