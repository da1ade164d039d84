/*
 * Runs a failed step again after a wait that doubles from one attempt to the next, up to
 * maxAttempts attempts in all, for the errors that shouldRetry accepts.
 */
package energy.chargee.onboarding.core.policies

import energy.chargee.onboarding.core.OnboardingErrorCode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ExponentialBackoffRetry(
    private val maxAttempts: Int,
    private val shouldRetry: (OnboardingErrorCode) -> Boolean = { true },
    private val initialDelay: Duration = 1.seconds,
) {
    /** The wait before the next attempt, after [attempt] (counted from 1) failed; null when none follows. */
    internal fun delayAfter(attempt: Int, errorCode: OnboardingErrorCode): Duration? =
        if (attempt < maxAttempts && shouldRetry(errorCode)) initialDelay * (1 shl (attempt - 1)) else null
}
