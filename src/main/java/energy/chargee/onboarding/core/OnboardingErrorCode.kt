/*
 * The reasons an onboarding step can fail with. Each module lists its own; the core adds the ones
 * that the engine itself gives.
 */
package energy.chargee.onboarding.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

interface OnboardingErrorCode

@Serializable
sealed interface OnboardingCoreErrorCode : OnboardingErrorCode {
    /** The step ran longer than the timeout its flow gave it. */
    @Serializable
    data object StepTimeout : OnboardingCoreErrorCode
}

/** Registers the core's error codes as OnboardingErrorCode subclasses, beside a module's own. */
val onboardingCoreErrorCodeSerializersModule = SerializersModule {
    polymorphic(OnboardingErrorCode::class) {
        subclass(OnboardingCoreErrorCode.StepTimeout::class, OnboardingCoreErrorCode.StepTimeout.serializer())
    }
}
