/*
 * Stand-in for the backend: the five repositories the onboarding calls, over records in memory.
 * Registering a serial gives a new device, with a fresh UUID, not online; the same serial again,
 * at any address, is a Conflict. A charger that reports in (the provisioning stand-in's charger,
 * once it is on Wi-Fi) makes the registered device whose serial its name ends with Online, and
 * gives it its latest message time. Feature flags and smart meters per address are data its
 * caller gives it.
 */
package energy.chargee.backend

import energy.chargee.core.network.models.ApiError
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceStatus
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.chargeedevice.models.ChargeeDevice
import energy.chargee.data.chargeedevice.repositories.ChargeeDeviceRepository
import energy.chargee.data.featureflags.repositories.FeatureFlagsRepository
import energy.chargee.data.flint.repositories.FlintRepository
import energy.chargee.data.smartmeter.models.SmartMeter
import energy.chargee.data.smartmeter.repositories.SmartMeterRepository
import energy.chargee.data.sparky.models.SparkyStatus
import energy.chargee.data.sparky.repositories.SparkyRepository
import energy.chargee.utils.result.Result
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Instant

class InMemoryBackend(
    private val featureFlags: Map<String, List<String>> = emptyMap(),
    private val smartMeters: Map<String, List<SmartMeter>> = emptyMap(),
) : ChargeeDeviceRepository, FeatureFlagsRepository, FlintRepository, SparkyRepository, SmartMeterRepository {
    companion object {
        /** The backend that chargers report in to: the one made last. */
        @Volatile
        var reachable: InMemoryBackend? = null
            private set
    }

    init {
        reachable = this
    }

    data class Record(
        val uuid: String,
        val addressUuid: String,
        val deviceType: ChargeeDeviceType,
        val serial: String,
        val status: ChargeeDeviceStatus = ChargeeDeviceStatus.Offline,
        val latestMessage: Instant? = null,
    )

    private val records = mutableListOf<Record>()

    val devices: List<Record> get() = synchronized(records) { records.toList() }

    override suspend fun createChargeeDevice(
        addressUuid: String,
        deviceType: ChargeeDeviceType,
        serial: String,
    ): Result<ChargeeDevice, ApiError> = synchronized(records) {
        if (records.any { it.serial == serial }) return Result.Failure(ApiError.Client.Conflict())
        val record = Record(UUID.randomUUID().toString(), addressUuid, deviceType, serial)
        records += record
        Result.Success(ChargeeDevice(record.uuid, record.status))
    }

    override suspend fun getFeatureFlags(): Result<Map<String, List<String>>, ApiError> = Result.Success(featureFlags)

    override suspend fun getFlint(addressUuid: String, flintUuid: String) =
        find(addressUuid, flintUuid) { ChargeeDevice(it.uuid, it.status) }

    override suspend fun getSparkyStatus(addressUuid: String, sparkyUuid: String) =
        find(addressUuid, sparkyUuid) { SparkyStatus(it.latestMessage) }

    override suspend fun getSmartMeters(addressUuid: String): Result<List<SmartMeter>, ApiError> =
        Result.Success(smartMeters[addressUuid].orEmpty())

    /** A charger named [deviceName] is online and has just sent a message. */
    fun reportIn(deviceName: String) = synchronized(records) {
        records.replaceAll {
            if (deviceName.endsWith(it.serial)) {
                it.copy(status = ChargeeDeviceStatus.Online, latestMessage = Clock.System.now())
            } else {
                it
            }
        }
    }

    private fun <T> find(addressUuid: String, uuid: String, map: (Record) -> T): Result<T, ApiError> =
        devices.firstOrNull { it.uuid == uuid && it.addressUuid == addressUuid }
            ?.let { Result.Success(map(it)) }
            ?: Result.Failure(ApiError.Client.NotFound())
}
