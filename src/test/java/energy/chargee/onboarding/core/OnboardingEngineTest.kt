/*
 * The engine's rules that the session tests can't reach: when a flow's conditions are read, where
 * an extended flow's steps run, and that a thrown exception ends the run.
 */
package energy.chargee.onboarding.core

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OnboardingEngineTest {
    /** Adds [add] to the context, or throws when it is negative. */
    private class AddStep(override val id: String, private val add: Int) : OnboardingFlow.Step<String, Int>() {
        override suspend fun execute(context: Int): Result<Int> {
            require(add >= 0) { "negative" }
            return Result.Success(context + add)
        }
    }

    @Test
    fun `conditions are read as the flow reaches them, and an extended flow runs in place`() = runTest {
        val tail = createOnboardingFlow<String, Int>("tail") { step(AddStep("D", 100)) }
        val flow = createOnboardingFlow<String, Int>("main") {
            step(AddStep("A", 1))
            whenTrue({ it == 1 }) { step(AddStep("B", 10)) }
            whenTrue({ it == 0 }) { step(AddStep("C", 1000)) }
            extend(tail)
        }
        val events = OnboardingEngine(flow, 0).run().toList()

        assertEquals(listOf("A", "B", "D"), events.filterIsInstance<OnboardingFlow.Event.StepStarted<String, Int>>().map { it.stepId })
        assertEquals(OnboardingFlow.Event.Finished<String, Int>(111), events.last())
    }

    @Test
    fun `an exception that a step throws ends the run`() {
        val flow = createOnboardingFlow<String, Int>("throws") { step(AddStep("A", -1)) }

        assertThrows(IllegalArgumentException::class.java) { runBlocking { OnboardingEngine(flow, 0).run().toList() } }
    }
}
