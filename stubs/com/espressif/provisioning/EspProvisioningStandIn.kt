/*
 * Stand-in for the Espressif BLE provisioning library (served from a host these machines can't
 * reach), with only what EspProvisioningAndroid calls. The ESP32 charger on the other end is
 * simulated from the host's radios, so a caller sets it up through Android:
 * - a BLE scan reports each bonded device of the Bluetooth adapter whose name starts with the
 *   prefix, then completes; it fails to start while Bluetooth is off;
 * - connecting posts a DeviceConnectionEvent on EventBus's default bus: connected for such a
 *   device, else connection failed; a charger takes one BLE link at a time, so it can't be
 *   connected again until the link that holds it is disconnected;
 * - the charger's Wi-Fi scan lists WifiManager's scan results;
 * - provisioning succeeds when the SSID is in range and the passphrase matches the pre-shared key
 *   that WifiManager's configured networks hold for it (an open network needs none); a wrong
 *   passphrase gives AUTH_FAILED and an SSID out of range NETWORK_NOT_FOUND. The provisioned
 *   charger then reports in to the backend stand-in under its name.
 * Every listener is called on the caller's thread before the call returns.
 */
package com.espressif.provisioning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.WiFiScanListener
import energy.chargee.backend.InMemoryBackend
import org.greenrobot.eventbus.EventBus

object ESPConstants {
    enum class TransportType { TRANSPORT_BLE }

    enum class SecurityType { SECURITY_1 }

    enum class ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }

    const val EVENT_DEVICE_CONNECTED: Short = 1
    const val EVENT_DEVICE_DISCONNECTED: Short = 2
    const val EVENT_DEVICE_CONNECTION_FAILED: Short = 3
}

class DeviceConnectionEvent(val eventType: Short)

/** [security] is 0 for an open network, else the kind of key it asks for. */
data class WiFiAccessPoint(val wifiName: String, val rssi: Int, val security: Int)

private fun Context.bluetoothAdapter(): BluetoothAdapter = getSystemService(BluetoothManager::class.java).adapter

@SuppressLint("MissingPermission")
private fun Context.chargersInRange(): List<BluetoothDevice> =
    bluetoothAdapter().takeIf { it.isEnabled }?.bondedDevices.orEmpty().toList()

class ESPProvisionManager private constructor(private val context: Context) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ESPProvisionManager(context.applicationContext)
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    fun searchBleEspDevices(prefix: String, listener: BleScanListener) {
        if (!context.bluetoothAdapter().isEnabled) return listener.scanStartFailed()
        context.chargersInRange().filter { it.name?.startsWith(prefix) == true }.forEach { device ->
            listener.onPeripheralFound(device, ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()))
        }
        listener.scanCompleted()
    }

    /** The addresses of the chargers that a device of this manager holds a link to. */
    private val links = mutableSetOf<String>()

    /** The scan has completed before searchBleEspDevices returns: nothing is left to stop. */
    fun stopBleScan() {}

    fun createESPDevice(transportType: ESPConstants.TransportType, securityType: ESPConstants.SecurityType) =
        ESPDevice(context, links)
}

@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class ESPDevice internal constructor(private val context: Context, private val links: MutableSet<String>) {
    var proofOfPossession: String? = null
    private var connected: BluetoothDevice? = null
    private val wifiManager get() = context.getSystemService(WifiManager::class.java)

    fun connectBLEDevice(device: BluetoothDevice, primaryServiceUuid: String) {
        val charger = context.chargersInRange().firstOrNull { it.address == device.address }
        connected = charger?.takeIf { links.add(it.address) }
        val eventType =
            if (connected != null) ESPConstants.EVENT_DEVICE_CONNECTED else ESPConstants.EVENT_DEVICE_CONNECTION_FAILED
        EventBus.getDefault().post(DeviceConnectionEvent(eventType))
    }

    fun scanNetworks(listener: WiFiScanListener) {
        if (connected == null) return listener.onWiFiScanFailed(IllegalStateException("not connected"))
        listener.onWifiListReceived(
            ArrayList(wifiManager.scanResults.map { WiFiAccessPoint(it.SSID, it.level, securityOf(it.capabilities)) }),
        )
    }

    fun provision(ssid: String, passphrase: String?, listener: ProvisionListener) {
        val charger = connected ?: return listener.createSessionFailed(IllegalStateException("not connected"))
        listener.wifiConfigSent()
        listener.wifiConfigApplied()
        val network = wifiManager.scanResults.firstOrNull { it.SSID == ssid }
            ?: return listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND)
        val key = wifiManager.configuredNetworks.firstOrNull { it.SSID == "\"$ssid\"" }?.preSharedKey
        if (securityOf(network.capabilities) != 0 && (key == null || key != "\"$passphrase\"")) {
            return listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED)
        }
        InMemoryBackend.reachable?.reportIn(charger.name)
        listener.deviceProvisioningSuccess()
    }

    fun disconnectDevice() {
        connected?.let { links.remove(it.address) }
        connected = null
    }

    /** The ESP32's Wi-Fi auth mode for a network's capabilities: 0 open, 1 WEP, 2 WPA, 3 WPA2, 6 WPA3. */
    private fun securityOf(capabilities: String?): Int = when {
        capabilities == null -> 0
        "SAE" in capabilities -> 6
        "WPA2" in capabilities || "RSN" in capabilities -> 3
        "WPA" in capabilities -> 2
        "WEP" in capabilities -> 1
        else -> 0
    }
}
