/*
 * Verifies a Sparky device: the address must have a smart meter with a known connection type, and
 * the device's status must carry a message newer than the step's start time.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.data.smartmeter.repositories.SmartMeterRepository
import energy.chargee.data.sparky.repositories.SparkyRepository
import energy.chargee.utils.result.get
import kotlin.time.Instant

class VerifySparkyStep(
    private val addressUuid: String,
    private val sparkyRepository: SparkyRepository,
    private val smartMeterRepository: SmartMeterRepository
) : VerifyDeviceStep() {
    override suspend fun validateData(
        startTime: Instant,
        deviceUuid: String
    ): Boolean {
        // A null from either fetch, or a null latestMessage, makes the check false.
        val smartMeters = smartMeterRepository.getSmartMeters(addressUuid)
            .get() ?: return false

        val sparkyStatus = sparkyRepository.getSparkyStatus(addressUuid, deviceUuid)
            .get() ?: return false

        val latestMessage = sparkyStatus.latestMessage ?: return false

        // The comparison is strict, so a message stamped exactly at startTime fails.
        return smartMeters.any { it.connectionType != null }
                && latestMessage > startTime
    }
}
