/*
 * Checks the feature flags to decide whether the correction-factor input is needed for this
 * address. The step returns InputRequired when the flag is on and Success otherwise, and it passes
 * the context through unchanged in both cases.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.core.OnboardingFlow
import energy.chargee.utils.result.get

class CorrectionFactorStep(
    private val addressUuid: String,
    private val featureFlagsRepository: FeatureFlagsRepository,
) : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.CorrectionFactor

    override suspend fun execute(context: ChargeeDeviceOnboardingContext): Result<ChargeeDeviceOnboardingContext> {
        val featureFlags = featureFlagsRepository.getFeatureFlags().get()
        // Counts as enabled only when the flags are non-null, have an entry for addressUuid, and
        // that entry contains correction_factor. A null flag map or a missing entry compares as
        // false.
        val correctionFactorEnabled = featureFlags?.get(addressUuid)?.contains("correction_factor") == true

        return if (correctionFactorEnabled) {
            Result.InputRequired(context = context)
        } else {
            Result.Success(context = context)
        }
    }
}
