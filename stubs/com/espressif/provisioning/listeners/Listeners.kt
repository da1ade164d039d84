/*
 * Stand-in for the Espressif BLE provisioning library's listener interfaces: only the methods the
 * project overrides, with the same nullability.
 */
package com.espressif.provisioning.listeners

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.WiFiAccessPoint

/**
 * Declares three callback interfaces: BLE device scanning, Wi-Fi network listing, and the
 * provisioning steps, whose failures carry an exception or reason.
 */
interface BleScanListener {
    fun scanStartFailed()

    fun onPeripheralFound(device: BluetoothDevice?, scanResult: ScanResult?)

    fun scanCompleted()

    fun onFailure(e: Exception)
}

interface WiFiScanListener {
    fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>?)

    fun onWiFiScanFailed(e: Exception?)
}

interface ProvisionListener {
    fun createSessionFailed(e: Exception?)

    fun wifiConfigSent()

    fun wifiConfigFailed(e: Exception?)

    fun wifiConfigApplied()

    fun wifiConfigApplyFailed(e: Exception?)

    fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason?)

    fun deviceProvisioningSuccess()

    fun onProvisioningFailed(e: Exception?)
}
