/*
 * Binds the Bluetooth and ESP provisioning interfaces to Android implementations, so code that
 * depends only on the interfaces receives the platform classes.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.core.di.module
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccess
import energy.chargee.onboarding.chargeedevice.bluetooth.BluetoothAccessAndroid
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioning
import energy.chargee.onboarding.chargeedevice.provisioning.EspProvisioningAndroid

@Suppress("ktlint")
val chargeeDeviceOnboardingModuleAndroid =
	module {
		factory<EspProvisioning> {
			// The constructor argument is resolved by get(), so its type must be registered in the
			// container for this factory to succeed.
			EspProvisioningAndroid(get())
		}

		factory<BluetoothAccess> {
			BluetoothAccessAndroid(get())
		}
	}
