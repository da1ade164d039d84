/*
 * Fetches one Flint at an address, as a ChargeeDevice or the ApiError the call ended with.
 */
package energy.chargee.data.flint.repositories

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.chargeedevice.models.ChargeeDevice
import energy.chargee.utils.result.Result

interface FlintRepository {
    suspend fun getFlint(addressUuid: String, flintUuid: String): Result<ChargeeDevice, ApiError>
}
