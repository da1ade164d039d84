/*
 * An onboarding flow: an ordered list of steps over one context, some of them run only when a
 * condition on the context holds. createOnboardingFlow builds one; OnboardingEngine runs it.
 */
package energy.chargee.onboarding.core

import energy.chargee.onboarding.core.policies.ExponentialBackoffRetry
import kotlin.time.Duration

class OnboardingFlow<Id, Ctx> internal constructor(
    val name: String,
    internal val entries: List<Entry<Id, Ctx>>,
) {
    /** A step as the flow holds it: what retries it, how long it may take, and when it runs. */
    internal data class Entry<Id, Ctx>(
        val step: Step<Id, Ctx>,
        val retryPolicy: ExponentialBackoffRetry?,
        val timeout: Duration?,
        val conditions: List<(Ctx) -> Boolean>,
    )

    abstract class Step<Id, Ctx> {
        abstract val id: Id

        /** Runs the step on [context]. A thrown exception is no failure: it ends the run. */
        abstract suspend fun execute(context: Ctx): Result<Ctx>

        sealed interface Result<Ctx> {
            val context: Ctx

            data class Success<Ctx>(override val context: Ctx) : Result<Ctx>

            data class Failure<Ctx>(
                override val context: Ctx,
                val errorCode: OnboardingErrorCode,
                val cause: Throwable? = null,
            ) : Result<Ctx>

            /**
             * The step waits for the user. When the engine is resumed, it goes on to the next step
             * if [proceedOnResume], else it runs this step again with the resumed context.
             */
            data class InputRequired<Ctx>(
                override val context: Ctx,
                val proceedOnResume: Boolean = true,
            ) : Result<Ctx>
        }
    }

    sealed interface Event<Id, Ctx> {
        data class StepStarted<Id, Ctx>(val stepId: Id, val context: Ctx) : Event<Id, Ctx>

        data class StepSuccess<Id, Ctx>(val stepId: Id, val context: Ctx) : Event<Id, Ctx>

        /** [willRetry] tells whether the retry policy runs the step again by itself. */
        data class StepFailure<Id, Ctx>(
            val stepId: Id,
            val context: Ctx,
            val errorCode: OnboardingErrorCode,
            val willRetry: Boolean,
        ) : Event<Id, Ctx>

        data class StepInputRequired<Id, Ctx>(val stepId: Id, val context: Ctx) : Event<Id, Ctx>

        /** The last step succeeded; [context] is what the flow ended with. */
        data class Finished<Id, Ctx>(val context: Ctx) : Event<Id, Ctx>
    }
}

class OnboardingFlowBuilder<Id, Ctx> internal constructor(
    private val conditions: List<(Ctx) -> Boolean>,
) {
    internal val entries = mutableListOf<OnboardingFlow.Entry<Id, Ctx>>()

    /** Without a [retryPolicy] a failure is final; without a [timeout] the step may take any time. */
    fun step(
        step: OnboardingFlow.Step<Id, Ctx>,
        retryPolicy: ExponentialBackoffRetry? = null,
        timeout: Duration? = null,
    ) {
        entries += OnboardingFlow.Entry(step, retryPolicy, timeout, conditions)
    }

    /** The steps of [block] run only when [predicate] holds on the context as the flow reaches them. */
    fun whenTrue(predicate: (Ctx) -> Boolean, block: OnboardingFlowBuilder<Id, Ctx>.() -> Unit) {
        entries += OnboardingFlowBuilder<Id, Ctx>(conditions + predicate).apply(block).entries
    }

    /** Runs the steps of [flow] at this place. */
    fun extend(flow: OnboardingFlow<Id, Ctx>) {
        entries += flow.entries.map { it.copy(conditions = conditions + it.conditions) }
    }
}

fun <Id, Ctx> createOnboardingFlow(
    name: String,
    build: OnboardingFlowBuilder<Id, Ctx>.() -> Unit,
): OnboardingFlow<Id, Ctx> = OnboardingFlow(name, OnboardingFlowBuilder<Id, Ctx>(emptyList()).apply(build).entries.toList())
