package app.async

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SafeInvokeLambdaTest {
    @Test
    fun sendsTheArgumentAndWrapsTheOutcome() = runBlocking {
        val received = mutableListOf<Any?>()
        val sent = safeInvokeLambda(Sender { received.add(it) }, "frame")
        assertEquals(SendResult(Unit), sent.invoke(this))
        assertEquals(listOf<Any?>("frame"), received)

        val failure = IllegalStateException("channel closed")
        val failed = safeInvokeLambda(Sender { throw failure }, 7).invoke(this)
        assertSame(failure, (failed.value as SendFailure).exception)
    }
}
