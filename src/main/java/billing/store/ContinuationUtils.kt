package billing.store

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation with [value] only while it is still active.
 */
fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    // Skips the resume once the continuation is cancelled or already resumed, so a late or
    // repeated callback does not resume it twice.
    if (isActive) {
        resume(value)
    }
}
