/*
 * The backend's charger devices. The app's data layer hands an implementation in through DI.
 */
package energy.chargee.data.chargeedevice.repositories

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.models.ChargeeDevice
import energy.chargee.utils.result.Result

interface ChargeeDeviceRepository {
    /** Registers the device with [serial] at the address; a serial registered already is a Conflict. */
    suspend fun createChargeeDevice(
        addressUuid: String,
        deviceType: ChargeeDeviceType,
        serial: String,
    ): Result<ChargeeDevice, ApiError>
}
