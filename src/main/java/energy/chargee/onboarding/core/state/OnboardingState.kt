/*
 * What the UI shows of an onboarding: the current step, with its status, and whether the flow has
 * finished.
 */
package energy.chargee.onboarding.core.state

import kotlinx.serialization.Serializable

interface OnboardingStep<Id> {
    val id: Id
}

@Serializable
enum class OnboardingStepStatus { Running, WaitingForInput, Failure }

/** [step] is null until the first step starts. */
data class OnboardingState<Id, Step : OnboardingStep<Id>>(
    val step: Step? = null,
    val finished: Boolean = false,
)
