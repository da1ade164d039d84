/*
 * Builds an onboarding session for one charging device. A parameterized factory reads an address
 * UUID and a device type, then picks a name-filter prefix, a proof of possession and a step flow for
 * that type. It joins them in an OnboardingEngine wrapped by ChargeeDeviceOnboardingSession, and
 * each flow builder gets its dependencies from the container through get().
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.core.di.Module
import energy.chargee.core.di.module
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.onboarding.chargeedevice.flow.createFlintOnboardingFlow
import energy.chargee.onboarding.chargeedevice.flow.createSparkyOnboardingFlow
import energy.chargee.onboarding.core.OnboardingEngine

val chargeeDeviceOnboardingModule: Module =
    module {
        // Parameters: [0] address UUID, [1] device type
        factory { parameters ->
            val addressUuid = parameters.get<String>(0)
            // Parameters are read by position, so callers must pass the UUID first and the type
            // second.
            val chargeeDeviceType = parameters.get<ChargeeDeviceType>(1)

            // Each when is exhaustive over the device types, so a new type fails to compile until
            // all three branches handle it.
            val devicePrefix = when (chargeeDeviceType) {
                ChargeeDeviceType.Sparky -> "CHA_"
                ChargeeDeviceType.Flint -> "FLI_"
            }

            val proofOfPossession = when (chargeeDeviceType) {
                ChargeeDeviceType.Sparky -> "sparky!!"
                ChargeeDeviceType.Flint -> "chargee!!"
            }

            // The flow and the context come from the same type, so a Sparky flow always runs with
            // the Sparky filter and proof of possession.
            val engine =
                OnboardingEngine(
                    flow =
                        when (chargeeDeviceType) {
                            // Only the Sparky flow needs a smart meter repository.
                            ChargeeDeviceType.Sparky ->
                                createSparkyOnboardingFlow(
                                    addressUuid = addressUuid,
                                    bluetoothAccess = get(),
                                    espProvisioning = get(),
                                    chargeeDeviceRepository = get(),
                                    featureFlagsRepository = get(),
                                    sparkyRepository = get(),
                                    smartMeterRepository = get(),
                                )
                            ChargeeDeviceType.Flint ->
                                createFlintOnboardingFlow(
                                    addressUuid = addressUuid,
                                    bluetoothAccess = get(),
                                    espProvisioning = get(),
                                    chargeeDeviceRepository = get(),
                                    featureFlagsRepository = get(),
                                    flintRepository = get(),
                                )
                        },
                    context =
                        ChargeeDeviceOnboardingContext(
                            devicePrefix = devicePrefix,
                            proofOfPossession = proofOfPossession,
                        ),
                )

            // The session is the factory's only result.
            ChargeeDeviceOnboardingSession(
                engine = engine,
            )
        }
    }
