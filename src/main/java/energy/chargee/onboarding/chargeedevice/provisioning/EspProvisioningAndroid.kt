/*
 * Wraps the Espressif provisioning library's callback API in suspend functions that find devices
 * over BLE, list the Wi-Fi networks a device sees, and send it Wi-Fi credentials. scanDevices
 * fills the shared connectors map, keyed by advertised name. Both later calls find the device
 * there through connect, so a scan must run first or they return an empty or failure result. Each
 * call switches to the main dispatcher and suspends until a listener reports, sending every
 * outcome through a ResumeOnce wrapper around the continuation.
 */
package energy.chargee.onboarding.chargeedevice.provisioning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.WiFiScanListener
import energy.chargee.onboarding.chargeedevice.wifi.WifiNetwork
import energy.chargee.utils.concurrency.ResumeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EspProvisioningAndroid(
    private val context: Context,
) : EspProvisioning {

    private val provisioningManager: ESPProvisionManager by lazy {
        ESPProvisionManager.getInstance(context)
    }
    /**
     * Maps an advertised BLE name to what connect needs; it is cleared when every scan starts, so
     * entries from an earlier scan are gone once a new one begins.
     */
    private val connectors: MutableMap<String, BleConnector> = mutableMapOf()

    private data class BleConnector(
        val device: BluetoothDevice,
        val scanResult: ScanResult,
    ) {
        // Only the first advertised service UUID is used; the elvis fallback covers a missing scan
        // record or UUID list.
        val primaryServiceUuid: String =
            scanResult.scanRecord?.serviceUuids?.get(0)?.toString() ?: ""
    }

    /**
     * Start failure and scan failure both produce an empty list instead of an exception, so the
     * caller sees them the same way as a scan that found nothing.
     */
    @SuppressLint("MissingPermission")
    override suspend fun scanDevices(prefix: String?): List<String> =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { cont ->
                val resumeOnce = ResumeOnce(cont)

                // If the caller cancels, the running BLE scan is stopped because its result would
                // no longer be used.
                cont.invokeOnCancellation {
                    provisioningManager.stopBleScan()
                }

                connectors.clear()
                provisioningManager.searchBleEspDevices(
                    prefix ?: "",
                    object : BleScanListener {
                        override fun scanStartFailed() {
                            resumeOnce.resumeOnce(emptyList())
                        }

                        override fun onPeripheralFound(
                            device: BluetoothDevice?,
                            scanResult: ScanResult?
                        ) {
                            device ?: return
                            scanResult ?: return

                            // A device seen again under the same name replaces its earlier entry,
                            // so two sightings of one name leave one entry holding the later scan
                            // result.
                            connectors[device.name] =
                                BleConnector(device = device, scanResult = scanResult)
                        }

                        override fun scanCompleted() {
                            resumeOnce.resumeOnce(connectors.values.mapNotNull { it.device.name })
                        }

                        override fun onFailure(e: Exception) {
                            resumeOnce.resumeOnce(emptyList())
                        }
                    }
                )
            }
        }

    override suspend fun scanWifiNetworks(
        deviceName: String,
        proofOfPossession: String
    ): List<WifiNetwork> = withContext(Dispatchers.Main.immediate) {
        // A fresh connection is made for this scan; an unknown name or a failed connection returns
        // an empty list without calling scanNetworks.
        val device = connect(deviceName, proofOfPossession) ?: return@withContext emptyList()

        suspendCancellableCoroutine { cont ->
            val resumeOnce = ResumeOnce(cont)

            cont.invokeOnCancellation {
                device.disconnectDevice()
            }

            device.scanNetworks(
                object : WiFiScanListener {
                    override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>?) {
                        // Null entries are dropped, and a null list gives an empty result; the
                        // third WifiNetwork argument is true for any nonzero security value.
                        val networks = wifiList?.filterNotNull()?.map { network ->
                            WifiNetwork(
                                network.wifiName,
                                network.rssi,
                                network.security != 0
                            )
                        } ?: emptyList()
                        resumeOnce.resumeOnce(networks)
                        // The device is disconnected after resuming on both success and failure,
                        // so the link lasts only for this scan and provisionDevice has to connect
                        // again.
                        device.disconnectDevice()
                    }

                    override fun onWiFiScanFailed(e: Exception?) {
                        resumeOnce.resumeOnce(emptyList())
                        device.disconnectDevice()
                    }
                }
            )
        }
    }

    /**
     * A device-reported AUTH_FAILED becomes AuthenticationFailure, and every other library failure
     * becomes UnknownFailure; an unknown name or failed connection also yields UnknownFailure
     * before provisioning starts.
     */
    override suspend fun provisionDevice(
        deviceName: String,
        proofOfPossession: String,
        ssid: String,
        passphrase: String?
    ): ProvisioningResult = withContext(Dispatchers.Main.immediate) {
        val device =
            connect(deviceName, proofOfPossession) ?: return@withContext ProvisioningResult.UnknownFailure

        suspendCancellableCoroutine { cont ->
            val resumeOnce = ResumeOnce(cont)

            cont.invokeOnCancellation {
                device.disconnectDevice()
            }

            device.provision(
                ssid,
                passphrase,
                object : ProvisionListener {
                    override fun createSessionFailed(e: Exception?) {
                        resumeOnce.resumeOnce(ProvisioningResult.UnknownFailure)
                        device.disconnectDevice()
                    }

                    // Intermediate step; the outcome arrives through the other callbacks.
                    override fun wifiConfigSent() {
                    }

                    override fun wifiConfigFailed(e: Exception?) {
                        resumeOnce.resumeOnce(ProvisioningResult.UnknownFailure)
                        device.disconnectDevice()
                    }

                    // Intermediate step; the outcome arrives through the other callbacks.
                    override fun wifiConfigApplied() {
                    }

                    override fun wifiConfigApplyFailed(e: Exception?) {
                        resumeOnce.resumeOnce(ProvisioningResult.UnknownFailure)
                        device.disconnectDevice()
                    }

                    override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason?) {
                        resumeOnce.resumeOnce(
                            if (failureReason == ESPConstants.ProvisionFailureReason.AUTH_FAILED) {
                                ProvisioningResult.AuthenticationFailure
                            } else {
                                ProvisioningResult.UnknownFailure
                            }
                        )
                        device.disconnectDevice()
                    }

                    // Success is reported only here, after the device confirms provisioning, not
                    // when the config is merely sent or applied.
                    override fun deviceProvisioningSuccess() {
                        resumeOnce.resumeOnce(ProvisioningResult.Success)
                        device.disconnectDevice()
                    }

                    override fun onProvisioningFailed(e: Exception?) {
                        resumeOnce.resumeOnce(ProvisioningResult.UnknownFailure)
                        device.disconnectDevice()
                    }
                }
            )
        }
    }

    /**
     * Creates a BLE ESPDevice with SECURITY_1 and waits for the library's connection event on
     * EventBus. Returns null for a name not seen by the last scan and for a disconnect or failed
     * connection.
     */
    @SuppressLint("MissingPermission")
    private suspend fun connect(deviceName: String, proofOfPossession: String): ESPDevice? {
        val connector = connectors[deviceName] ?: return null

        return suspendCancellableCoroutine { cont ->
            val resumeOnce: ResumeOnce<ESPDevice?> = ResumeOnce(cont)
            val espDevice = provisioningManager.createESPDevice(
                ESPConstants.TransportType.TRANSPORT_BLE,
                ESPConstants.SecurityType.SECURITY_1
            )

            val eventSubscriber = object {
                @Subscribe(threadMode = ThreadMode.MAIN)
                fun onEvent(event: DeviceConnectionEvent) {
                    // Any other event type is ignored, leaving the coroutine suspended until one
                    // of the handled events arrives or the caller cancels.
                    when (event.eventType) {
                        ESPConstants.EVENT_DEVICE_CONNECTED -> {
                            // Unregistering first stops later connection events from reaching a
                            // subscriber whose coroutine has already resumed.
                            EventBus.getDefault().unregister(this)
                            // The proof of possession is set only after the connection succeeds,
                            // just before the device is handed back to the caller.
                            espDevice.proofOfPossession = proofOfPossession
                            resumeOnce.resumeOnce(espDevice)
                        }

                        ESPConstants.EVENT_DEVICE_DISCONNECTED, ESPConstants.EVENT_DEVICE_CONNECTION_FAILED -> {
                            EventBus.getDefault().unregister(this)
                            resumeOnce.resumeOnce(null)
                        }
                    }
                }
            }

            cont.invokeOnCancellation {
                // The isRegistered check is needed because a terminal event may already have
                // unregistered the subscriber.
                if (EventBus.getDefault().isRegistered(eventSubscriber)) {
                    EventBus.getDefault().unregister(eventSubscriber)
                }
                espDevice.disconnectDevice()
            }

            // Registering before connectBLEDevice means a connection event posted right away still
            // finds a listener.
            EventBus.getDefault().register(eventSubscriber)

            espDevice.connectBLEDevice(connector.device, connector.primaryServiceUuid)
        }
    }
}
