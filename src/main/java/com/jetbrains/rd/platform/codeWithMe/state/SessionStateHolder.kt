package com.jetbrains.rd.platform.codeWithMe.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * The session's state holder: each published state goes to [onState]; a shutdown ends the session's [scope].
 */
internal class SessionStateHolder(
    scope: CoroutineScope,
    override val tag: String,
    private val onState: suspend (SessionState) -> Unit,
) : SharedStateHolder(scope)
{
    /**
     * The state holder waits until `onState` returns for each state.
     */
    override suspend fun handleState(state: SessionState) = onState(state)

    /**
     * The exit code and message go only into the cancellation message; every coroutine in the
     * scope is cancelled.
     */
    override suspend fun shutdown(exitCode: Int, message: String?) {
        scope.cancel("$tag Shut down with exit code $exitCode: $message")
    }
}
