/*
 * Finds a device to onboard. It checks bluetooth availability first, then permissions, then scans
 * for devices with the context's prefix, and stores the first name found and a timestamp in the
 * context. Each check fails the step with its own error code and returns at once. So when several
 * problems apply, the order of the checks decides which error is reported; for example, bluetooth
 * being unavailable hides a denied permission.
 */
package energy.chargee.onboarding.chargeedevice.steps

import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceOnboardingContext
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccess
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAvailability
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothPermissionStatus
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.core.OnboardingFlow
import kotlin.time.Clock

class FindDeviceStep(
    private val bluetoothAccess: BluetoothAccess,
    private val espProvisioning: EspProvisioning,
) : OnboardingFlow.Step<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>() {

    override val id = ChargeeDeviceStepId.FindDevice

    override suspend fun execute(context: ChargeeDeviceOnboardingContext): Result<ChargeeDeviceOnboardingContext> {
        val availability = bluetoothAccess.checkBluetoothAvailability()
        // Only these two availability values stop the step. Any other value goes on to the
        // permission checks.
        if (availability == BluetoothAvailability.NotAvailable) {
            return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.BluetoothNotAvailable
            )
        }
        if (availability == BluetoothAvailability.LocationNotAvailable) {
            return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.LocationNotAvailable
            )
        }

        val permissionStatus = bluetoothAccess.checkBluetoothPermissionStatus()
        // Only Denied and DeniedLocation fail here. Any other permission status goes on to the
        // scan.
        if (permissionStatus == BluetoothPermissionStatus.Denied) {
            return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.BluetoothPermissionDenied
            )
        }
        if (permissionStatus == BluetoothPermissionStatus.DeniedLocation) {
            return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.LocationPermissionDenied
            )
        }

        // Takes the first name in scan order and ignores any other matching devices. An empty scan
        // result fails with NoDeviceFound.
        val deviceName = espProvisioning.scanDevices(context.devicePrefix).firstOrNull()
            ?: return Result.Failure(
                context = context,
                errorCode = ChargeeDeviceErrorCode.NoDeviceFound
            )

        // The copy keeps every other context field and adds when and which device was found.
        return Result.Success(
            context = context.copy(
                startTime = Clock.System.now(),
                deviceName = deviceName
            )
        )
    }
}
