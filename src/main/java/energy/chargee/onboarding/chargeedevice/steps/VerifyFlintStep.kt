/*
 * Supplies the Flint-specific readiness test for the polling loop in VerifyDeviceStep, looking the
 * device up under the address given at construction.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.data.chargeedevice.enums.ChargeeDeviceStatus
import energy.chargee.data.chargeedevice.models.ChargeeDevice
import energy.chargee.data.flint.repositories.FlintRepository
import energy.chargee.utils.result.get
import kotlin.time.Instant

/**
 * Data validation step for Flint devices.
 *
 * Polls [FlintRepository.getFlint] until the charging station reports an [ChargeeDeviceStatus.Online]
 * status. A failed lookup counts as not yet validated.
 *
 * The poll interval is controlled by [ChargeeDeviceOnboardingConfig.validateDataPollInterval].
 *
 * For custom validation logic, subclass [VerifyDeviceStep] and override [VerifyDeviceStep.validateData].
 */
class VerifyFlintStep(
    private val addressUuid: String,
    private val flintRepository: FlintRepository,
) : VerifyDeviceStep() {

    override suspend fun validateData(
        startTime: Instant,
        deviceUuid: String,
    ): Boolean {
        // The device UUID from the context is passed as the Flint UUID, so the lookup relies on
        // the identifier stored by registration or by the session start.
        val flint: ChargeeDevice? = flintRepository.getFlint(
            addressUuid = addressUuid,
            flintUuid = deviceUuid,
        ).get()
        // A null lookup result and any status other than Online both give false, so polling
        // continues until the backend reports the device Online.
        return flint?.status == ChargeeDeviceStatus.Online
    }
}
