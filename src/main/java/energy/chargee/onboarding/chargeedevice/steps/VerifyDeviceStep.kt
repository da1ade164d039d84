/*
 * Provides the shared polling loop for the final onboarding check and leaves the actual readiness
 * test to subclasses through validateData. execute pulls the start time and device UUID from the
 * context and calls validateData repeatedly with those same two values. It waits the configured
 * interval between calls, then reports success with the unchanged context.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingConfig
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.core.OnboardingFlow
import kotlinx.coroutines.delay
import kotlin.time.Instant

/**
 * Abstract step that polls [validateData] until the charging station is considered fully functional.
 *
 * The poll interval is controlled by [ChargeeDeviceOnboardingConfig.validateDataPollInterval].
 *
 * Prerequisites:
 * - [ChargeeDeviceOnboardingContext.startTime] must be non-null, populated by [FindDeviceStep].
 * - [ChargeeDeviceOnboardingContext.deviceUuid] must be non-null, supplied via [ChargeeDeviceOnboardingSession.start]
 *   or set by [RegisterDeviceStep].
 *
 * **Customization:** To add device-specific data validation, provide a [VerifyDeviceStep] subclass
 * and override [validateData].
 */
abstract class VerifyDeviceStep : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.VerifyDevice

    /**
     * Returns `true` once the charging station should be considered fully validated.
     * While it returns `false`, polling continues.
     */
    protected abstract suspend fun validateData(startTime: Instant, deviceUuid: String): Boolean

    override suspend fun execute(
        context: ChargeeDeviceOnboardingContext,
    ): OnboardingFlow.Step.Result<ChargeeDeviceOnboardingContext> {
        // Both values are checked once up front, so validateData never receives null and need not
        // recheck them.
        val startTime = requireNotNull(context.startTime) {
            "startTime must be set by FindDeviceStep before VerifyDeviceStep runs"
        }
        val deviceUuid = requireNotNull(context.deviceUuid) {
            "deviceUuid must be supplied via ChargeeDeviceOnboardingSession.start or set by RegisterDeviceStep before VerifyDeviceStep runs"
        }

        // The loop ends only when validateData returns true, when it throws, or when the coroutine
        // is cancelled, since delay is cancellable.
        while (!validateData(startTime, deviceUuid)) {
            delay(ChargeeDeviceOnboardingConfig.validateDataPollInterval)
        }

        return OnboardingFlow.Step.Result.Success(context)
    }
}
