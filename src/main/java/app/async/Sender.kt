package app.async

/** Sends one argument to the other side; throws when the send fails. */
fun interface Sender {
    suspend fun send(argument: Any?)
}

/** The outcome of a send: [Unit] on success, or a [SendFailure]. */
data class SendResult(val value: Any)

/** A failed send, carrying the exception it threw. */
data class SendFailure(val exception: Throwable?)
