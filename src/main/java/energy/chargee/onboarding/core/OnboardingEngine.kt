/*
 * Runs an onboarding flow's steps in order and emits what happens as events. A step that fails for
 * good, or that needs input, pauses the run at that step until resume or revert is called, from
 * any thread, while the run waits: the command reaches the running flow, and no second runner
 * starts.
 */
package energy.chargee.onboarding.core

import energy.chargee.onboarding.core.OnboardingFlow.Event
import energy.chargee.onboarding.core.OnboardingFlow.Step.Result
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicReference

class OnboardingEngine<Id, Ctx>(
    private val flow: OnboardingFlow<Id, Ctx>,
    private val context: Ctx,
) {
    enum class PauseReason { Failure, InputRequired }

    data class Pause<Id>(val stepId: Id, val reason: PauseReason)

    private sealed interface Command<Ctx> {
        class Resume<Ctx>(val update: (Ctx) -> Ctx) : Command<Ctx>

        class Revert<Ctx> : Command<Ctx>
    }

    private val currentPause = AtomicReference<Pause<Id>?>(null)
    private val commands = Channel<Command<Ctx>>(Channel.UNLIMITED)

    /** Where and why the run waits, or null while it runs or before it starts. */
    val pause: Pause<Id>? get() = currentPause.get()

    /**
     * Applies [update] to the paused step's context, then, after a failure, runs that step again
     * with its attempts counted anew; after an input request, goes on or runs the step again as
     * its result asked. Does nothing when the run is not paused.
     */
    fun resume(update: (Ctx) -> Ctx = { it }) {
        if (currentPause.getAndSet(null) != null) commands.trySend(Command.Resume(update))
    }

    /**
     * Runs again the step that ran before the paused one, from the context that step started
     * with, and goes on from there. Does nothing when the run is not paused.
     */
    fun revert() {
        if (currentPause.getAndSet(null) != null) commands.trySend(Command.Revert())
    }

    /** Runs the flow from the engine's context, passed through [seed], and ends after Finished. */
    fun run(seed: (Ctx) -> Ctx = { it }): Flow<Event<Id, Ctx>> = flow {
        // The steps that ran, each with the context it started from, for revert.
        val history = ArrayDeque<Pair<Int, Ctx>>()
        var index = 0
        var ctx = seed(context)
        while (index < flow.entries.size) {
            val entry = flow.entries[index]
            if (!entry.conditions.all { it(ctx) }) {
                index++
                continue
            }
            history.addLast(index to ctx)
            val result = runWithRetries(entry, ctx)
            if (result is Result.Success) {
                emit(Event.StepSuccess(entry.step.id, result.context))
                ctx = result.context
                index++
                continue
            }
            // The pause is set before the event that shows it goes out, so a UI that answers at once
            // is not refused.
            val reason = if (result is Result.Failure) PauseReason.Failure else PauseReason.InputRequired
            currentPause.set(Pause(entry.step.id, reason))
            val command = try {
                emit(
                    if (result is Result.Failure) {
                        Event.StepFailure(entry.step.id, result.context, result.errorCode, willRetry = false)
                    } else {
                        Event.StepInputRequired(entry.step.id, result.context)
                    },
                )
                commands.receive()
            } finally {
                currentPause.set(null)
            }
            when (command) {
                is Command.Resume -> {
                    ctx = command.update(result.context)
                    if (result is Result.InputRequired && result.proceedOnResume) {
                        index++
                    } else {
                        history.removeLast()
                    }
                }
                is Command.Revert -> {
                    val paused = history.removeLast()
                    val previous = history.removeLastOrNull() ?: paused
                    index = previous.first
                    ctx = previous.second
                }
            }
        }
        emit(Event.Finished(ctx))
    }

    /**
     * Runs the step, and again as its retry policy allows, and returns its last result. A failure
     * returned is final: its event is left to the caller, which pauses first.
     */
    private suspend fun FlowCollector<Event<Id, Ctx>>.runWithRetries(
        entry: OnboardingFlow.Entry<Id, Ctx>,
        ctx: Ctx,
    ): Result<Ctx> {
        var attempt = 1
        while (true) {
            emit(Event.StepStarted(entry.step.id, ctx))
            val result = if (entry.timeout == null) {
                entry.step.execute(ctx)
            } else {
                withTimeoutOrNull(entry.timeout) { entry.step.execute(ctx) }
                    ?: Result.Failure(ctx, OnboardingCoreErrorCode.StepTimeout)
            }
            if (result !is Result.Failure) return result
            val wait = entry.retryPolicy?.delayAfter(attempt, result.errorCode) ?: return result
            emit(Event.StepFailure(entry.step.id, result.context, result.errorCode, willRetry = true))
            delay(wait)
            attempt++
        }
    }
}
