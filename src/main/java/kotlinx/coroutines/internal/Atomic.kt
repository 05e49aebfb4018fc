/*
 * Resumes a continuation in cancellable mode by picking one of three paths: hand it to its
 * dispatcher, queue it on an unconfined event loop already running on this thread, or run it right
 * away on the current thread. When it runs right away, a cancelled job turns the result into a
 * failure, the coroutine's thread context is installed around the resume, and unconfined events
 * queued meanwhile are drained before the loop is released. A continuation that is not a
 * DispatchedContinuation is resumed directly.
 */
@file:JvmName("AtomicResume")

package kotlinx.coroutines.internal

import kotlinx.coroutines.updateUndispatchedCompletion

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CompletedWithCancellation
import kotlinx.coroutines.Job
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.toState

@JvmField
internal val UNDEFINED = Symbol("UNDEFINED")
@JvmField
internal val REUSABLE_CLAIMED = Symbol("REUSABLE_CLAIMED")

@JvmField
internal val NO_DECISION = Symbol("NO_DECISION")

@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST", "BooleanLiteralArgument")
internal inline fun <T> Continuation<T>.resumeCancellableWith(
        result: Result<T>,
        noinline onCancellation: ((cause: Throwable) -> Unit)?
): Unit = when (this) {
    is DispatchedContinuation<T> -> {
        // Computed once and reused by every path; when onCancellation is given it may be wrapped,
        // which the cancellation check below detects.
        val state = result.toState(onCancellation)
        if (dispatcher.isDispatchNeeded(context)) {
            // State and mode are stored before dispatch so they are in place when the dispatched
            // task later runs this continuation.
            _state = state
            resumeMode = MODE_CANCELLABLE
            dispatcher.dispatch(context, this)
        } else {
            val eventLoop = ThreadLocalEventLoop.eventLoop
            // An unconfined loop is already running on this thread: queue into it
            if (eventLoop.isUnconfinedLoopActive) {
                _state = state
                resumeMode = MODE_CANCELLABLE
                eventLoop.dispatchUnconfined(this)
            } else {
                // Dispatch eagerly
                eventLoop.incrementUseCount(unconfined = true)
                // The use count taken just above is balanced in the finally, so it is released
                // even when resuming throws.
                try {
                    // Check if the job was already cancelled while we were dispatching
                    var handled = false
                    val job = context[Job]
                    // A job that is no longer active wins over the result: the value is passed to
                    // onCancellation if one was wrapped, and the continuation fails with the job's
                    // cancellation exception.
                    if (job != null && !job.isActive) {
                        handled = true
                        val cause = job.getCancellationException()
                        if (state is CompletedWithCancellation)
                            state.onCancellation(cause)
                        resumeWith(Result.failure(cause))
                    }
                    if (!handled) {
                        val context = continuation.context
                        // The returned old value is restored in the finally below, so context
                        // elements do not leak onto this thread after the resume.
                        val oldValue = updateThreadContext(context, countOrElement)
                        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                            // Only if some values were change when we apply withCoroutineContext map lazily
                            continuation.updateUndispatchedCompletion(context, oldValue)
                        } else
                            null
                        try {
                            continuation.resumeWith(result)
                        } finally {
                            undispatchedCompletion?.clearThreadContext()
                            restoreThreadContext(context, oldValue)
                        }
                    }
                    // Resume loop eagerly
                    while (eventLoop.processUnconfinedEvent()) {
                        /* Process unconfined events here before we dispose */
                    }
                } catch (e: Throwable) {
                    // Any throwable from the resume or from draining queued events ends here
                    // instead of reaching the caller.
                    handleFatalException(e, null)
                } finally {
                    eventLoop.decrementUseCount(unconfined = true)
                }
            }
        }
    }
    else -> resumeWith(result)
}
