package app.async

import kotlinx.coroutines.CoroutineScope

/**
 * Builds a block that sends [argument] through [block] and wraps the outcome:
 * [Unit] on success, or a [SendFailure] carrying the thrown exception.
 */
fun safeInvokeLambda(
    block: Sender,
    argument: Any?
): suspend CoroutineScope.() -> SendResult = {
    val result = runCatching { block.send(argument) }
    SendResult(if (result.isSuccess) Unit else SendFailure(result.exceptionOrNull()))
}
