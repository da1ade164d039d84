/*
 * Registers a found device with the backend and records the identifier the backend assigns.
 * execute derives the serial from the device name and calls the repository with the address and
 * device type fixed at construction. It then either copies the new UUID into the context or
 * converts the ApiError into an onboarding error code. The address and type are constructor state
 * shared by every run of the step, while everything specific to one attempt comes from the
 * context.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.core.OnboardingFlow
import energy.chargee.utils.result.Result as ApiResult

/**
 * Step that registers the charging station with the backend.
 *
 * Calls [ChargeeDeviceRepository.createChargeeDevice] with the station's serial number
 * extracted from [ChargeeDeviceOnboardingContext.deviceName] (strips [ChargeeDeviceOnboardingContext.devicePrefix]).
 *
 * On success the device UUID is stored in [ChargeeDeviceOnboardingContext.deviceUuid].
 * On an [ApiError.Client.Conflict] response, returns a [ChargeeDeviceErrorCode.AlreadyRegistered]
 * failure so callers can present an appropriate message. Other failures produce a
 * [ChargeeDeviceErrorCode.RegistrationFailure].
 */
class RegisterDeviceStep(
    private val addressUuid: String,
    private val deviceType: ChargeeDeviceType,
    private val chargeeDeviceRepository: ChargeeDeviceRepository,
) : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.RegisterDevice

    override suspend fun execute(
        context: ChargeeDeviceOnboardingContext,
    ): OnboardingFlow.Step.Result<ChargeeDeviceOnboardingContext> {
        val deviceName = requireNotNull(context.deviceName) {
            "deviceName must be set by FindDeviceStep before RegisterDeviceStep runs"
        }

        // removePrefix strips the prefix only when the name starts with it. For prefix "X-", the
        // name "X-42" gives serial "42", while "Y-42" is sent unchanged.
        val serial = deviceName.removePrefix(prefix = context.devicePrefix)

        return when (
            val result = chargeeDeviceRepository.createChargeeDevice(
                addressUuid = addressUuid,
                deviceType = deviceType,
                serial = serial,
            )
        ) {
            is ApiResult.Success -> {
                // copy leaves the incoming context untouched and returns a new one carrying the
                // UUID, which VerifyDeviceStep later requires.
                OnboardingFlow.Step.Result.Success(context.copy(deviceUuid = result.value.uuid))
            }
            is ApiResult.Failure -> {
                val error: ApiError = result.error
                OnboardingFlow.Step.Result.Failure(
                    context = context,
                    errorCode = when (error) {
                        is ApiError.Client.Conflict -> ChargeeDeviceErrorCode.AlreadyRegistered
                        else -> ChargeeDeviceErrorCode.RegistrationFailure
                    },
                    cause = error.cause,
                )
            }
        }
    }
}
