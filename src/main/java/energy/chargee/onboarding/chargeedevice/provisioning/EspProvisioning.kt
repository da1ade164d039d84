package energy.chargee.onboarding.chargeedevice.provisioning

import energy.chargee.onboarding.chargeedevice.wifi.WifiNetwork

/**
 * Provisioning of ESP devices over bluetooth.
 */
interface EspProvisioning {
    /** Names of devices in range, optionally filtered by [prefix]. */
    suspend fun scanDevices(prefix: String? = null): List<String>

    /** Wi-Fi networks visible to the device identified by [deviceName]. */
    suspend fun scanWifiNetworks(deviceName: String, proofOfPossession: String): List<WifiNetwork>

    /**
     * Provisions the device identified by [deviceName] (as returned by [scanDevices]) with the
     * Wi-Fi credentials [ssid]/[passphrase], authenticated with [proofOfPossession].
     */
    suspend fun provisionDevice(
        deviceName: String,
        proofOfPossession: String,
        ssid: String,
        passphrase: String? = null
    ): ProvisioningResult
}
