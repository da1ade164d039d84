/*
 * A charger device as the backend returns it: UUID and status.
 */
package energy.chargee.data.chargeedevice.models

import energy.chargee.data.chargeedevice.enums.ChargeeDeviceStatus

data class ChargeeDevice(val uuid: String, val status: ChargeeDeviceStatus)
