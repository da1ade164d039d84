package energy.chargee.data.featureflags.repositories

import energy.chargee.core.network.models.ApiError
import energy.chargee.utils.result.Result

interface FeatureFlagsRepository {
    /** The names of the flags that are on, per address UUID. */
    suspend fun getFeatureFlags(): Result<Map<String, List<String>>, ApiError>
}
