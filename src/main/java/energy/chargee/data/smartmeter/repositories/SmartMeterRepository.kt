/*
 * Lists the smart meters at an address, or gives the ApiError the backend call ended with.
 */
package energy.chargee.data.smartmeter.repositories

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.smartmeter.models.SmartMeter
import energy.chargee.utils.result.Result

interface SmartMeterRepository {
    suspend fun getSmartMeters(addressUuid: String): Result<List<SmartMeter>, ApiError>
}
