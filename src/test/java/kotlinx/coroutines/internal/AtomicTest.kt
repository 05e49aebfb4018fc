/*
 * Checks that resumeCancellableWith resumes a coroutine whose job is already cancelled with a
 * CancellationException instead of running its block, then that runBlocking joins two launched
 * children.
 */
package kotlinx.coroutines.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

class AtomicTest {
    @Test(timeout = 10_000)
    fun cancelledJobResumesWithTheCancellation() {
        var outcome: Result<Int>? = null
        val job = Job().apply { cancel() }
        val block: suspend () -> Int = { 42 }
        // Created unintercepted, so intercepted() wraps it for the Unconfined dispatcher and the
        // result lands in outcome before the assertion.
        val started = block.createCoroutineUnintercepted(Continuation(job + Dispatchers.Unconfined) { outcome = it })
        started.intercepted().resumeCancellableWith(Result.success(Unit), null)
        assertTrue(outcome!!.exceptionOrNull() is CancellationException)
        // Two children of one scope still run beside this file.
        assertEquals(2, runBlocking { listOf(launch {}, launch {}).onEach { it.join() }.size })
    }
}
