/*
 * Fetches a Sparky's status, holding when it last reported in, or an ApiError.
 */
package energy.chargee.data.sparky.repositories

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.sparky.models.SparkyStatus
import energy.chargee.utils.result.Result

interface SparkyRepository {
    suspend fun getSparkyStatus(addressUuid: String, sparkyUuid: String): Result<SparkyStatus, ApiError>
}
