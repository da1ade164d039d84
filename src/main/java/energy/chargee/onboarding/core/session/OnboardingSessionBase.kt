/*
 * The part of an onboarding session that every module shares: it runs the engine's flow, turns each
 * event into the state the UI shows through reduce, and lets submit pass an input on only when the
 * engine is paused in a way that fits it.
 */
package energy.chargee.onboarding.core.session

import energy.chargee.onboarding.core.OnboardingEngine
import energy.chargee.onboarding.core.OnboardingEngine.PauseReason
import energy.chargee.onboarding.core.OnboardingFlow
import energy.chargee.onboarding.core.state.OnboardingState
import energy.chargee.onboarding.core.state.OnboardingStep
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

abstract class OnboardingSessionBase<Id, Ctx, Step : OnboardingStep<Id>, Input>(
    protected val engine: OnboardingEngine<Id, Ctx>,
) {
    private val mutableState = MutableStateFlow(OnboardingState<Id, Step>())

    /** What the UI shows. */
    val state: StateFlow<OnboardingState<Id, Step>> = mutableState.asStateFlow()

    /** Seeds the context with [seed], runs the flow and returns when it has finished. */
    protected suspend fun runFlow(seed: (Ctx) -> Ctx) {
        engine.run(seed).collect { event -> mutableState.update { reduce(it, event) } }
    }

    /** Marks the state finished at the flow's end; any other event keeps the step shown. */
    open fun reduce(
        current: OnboardingState<Id, Step>,
        event: OnboardingFlow.Event<Id, Ctx>,
    ): OnboardingState<Id, Step> =
        if (event is OnboardingFlow.Event.Finished) current.copy(finished = true) else current

    abstract fun submit(input: Input): SubmitResult

    /** Runs [block] if the engine is paused at [stepId], for any reason. */
    protected fun requirePaused(stepId: Id, block: () -> Unit): SubmitResult =
        runIf(engine.pause?.stepId == stepId, block)

    /** Runs [block] if the engine is paused by a failure, at whichever step. */
    protected fun requireFailure(block: () -> Unit): SubmitResult =
        runIf(engine.pause?.reason == PauseReason.Failure, block)

    /** Runs [block] if the engine waits for input at [stepId]. */
    protected fun requireWaitingForInput(stepId: Id, block: () -> Unit): SubmitResult =
        runIf(engine.pause == OnboardingEngine.Pause(stepId, PauseReason.InputRequired), block)

    private fun runIf(fits: Boolean, block: () -> Unit): SubmitResult {
        if (!fits) return SubmitResult.Refused
        block()
        return SubmitResult.Accepted
    }
}
