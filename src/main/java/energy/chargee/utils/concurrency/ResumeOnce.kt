/*
 * Guards a continuation that several callbacks may try to resume: only the first call resumes it,
 * and a continuation that is no longer active (cancelled or already resumed) is left alone.
 */
package energy.chargee.utils.concurrency

import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

class ResumeOnce<T>(private val continuation: CancellableContinuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun resumeOnce(value: T) {
        if (continuation.isActive && resumed.compareAndSet(false, true)) {
            continuation.resume(value)
        }
    }
}
