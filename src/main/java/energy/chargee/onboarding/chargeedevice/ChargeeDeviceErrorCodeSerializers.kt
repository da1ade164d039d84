/*
 * Registers every ChargeeDeviceErrorCode variant as a polymorphic subclass of OnboardingErrorCode.
 * A value held as the base type can then be encoded with a type discriminator and decoded back to
 * the right variant.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.onboarding.core.OnboardingErrorCode
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * The module takes effect only once it is included in a format's serializersModule. Encoding an
 * unregistered subclass through the base type throws a SerializationException, and decoding an
 * unknown discriminator fails.
 */
internal val chargeeDeviceErrorCodeSerializersModule = SerializersModule {
    // Registration is keyed on the base class, so these variants resolve wherever
    // OnboardingErrorCode is the declared type.
    polymorphic(OnboardingErrorCode::class) {
        // Each new ChargeeDeviceErrorCode variant needs its own entry here, pairing its class with
        // its generated serializer.
        subclass(
            ChargeeDeviceErrorCode.BluetoothNotAvailable::class,
            ChargeeDeviceErrorCode.BluetoothNotAvailable.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.LocationNotAvailable::class,
            ChargeeDeviceErrorCode.LocationNotAvailable.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.BluetoothPermissionDenied::class,
            ChargeeDeviceErrorCode.BluetoothPermissionDenied.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.LocationPermissionDenied::class,
            ChargeeDeviceErrorCode.LocationPermissionDenied.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.NoDeviceFound::class,
            ChargeeDeviceErrorCode.NoDeviceFound.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.AlreadyRegistered::class,
            ChargeeDeviceErrorCode.AlreadyRegistered.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.RegistrationFailure::class,
            ChargeeDeviceErrorCode.RegistrationFailure.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.NoWifiNetworksFound::class,
            ChargeeDeviceErrorCode.NoWifiNetworksFound.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.AuthenticationFailure::class,
            ChargeeDeviceErrorCode.AuthenticationFailure.serializer(),
        )
        subclass(
            ChargeeDeviceErrorCode.ProvisioningFailure::class,
            ChargeeDeviceErrorCode.ProvisioningFailure.serializer(),
        )
    }
}
