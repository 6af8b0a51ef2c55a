/*
 * Runs a session state machine over two shared flows. Callers publish states into an event flow.
 * One coroutine checks each state against the previous one and forwards it into the state flow. A
 * second coroutine hands every forwarded state to the subclass's handleState. Both coroutines
 * start in the constructor on the given scope, and subclasses supply the tag, the handler and
 * shutdown.
 */
package com.jetbrains.rd.platform.codeWithMe.state

import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal abstract class SharedStateHolder(
    protected val scope: CoroutineScope,
)
{
    companion object {
        private val logger = thisLogger()
        private const val REPLAY_COUNT = 1
        private const val BUFFER_CAPACITY = 10
        private val initialState: SessionState = ConnectingState
    }

    /**
     * Seeded with ConnectingState, and tryEmit succeeds because nothing is subscribed yet. With
     * replay 1, new collectors and first() get the latest state, starting with ConnectingState.
     */
    protected val stateFlow = MutableSharedFlow<SessionState>(REPLAY_COUNT, BUFFER_CAPACITY)
        .also { it.tryEmit(initialState) }

    /**
     * Before the validator subscribes, only the most recent published state is kept. After that,
     * up to eleven states (replay plus buffer) can queue before publish suspends.
     */
    private val eventFlow = MutableSharedFlow<SessionState>(REPLAY_COUNT, BUFFER_CAPACITY)

    init {
        scope.launch { // dispatcher of all received events
            stateFlow.collect {
                try {
                    // A CancellationException from the handler is swallowed. Any other error is
                    // logged and triggers shutdown with exit code -2, and in both cases collection
                    // moves on to the next state.
                    handleState(it)
                }
                catch (e: CancellationException) { /* ignore, that's alright */ }
                catch (t: Throwable) {
                    logger.error("$tag Failed to process state $it", t)
                    try {
                        shutdown(-2, t.message)
                    }
                    catch (t: Throwable) {
                        logger.error("$tag Failed to shut down after fatal handler error", t)
                    }
                }
            }
        }

        scope.launch { // enforce rules of valid state transitioning
            // Starts from the replayed current state, which is ConnectingState unless a subclass
            // has already emitted into stateFlow.
            var oldValue: SessionState = stateFlow.first()
            eventFlow.collect { valueToPublish ->
                if (!(oldValue canTransition valueToPublish)) {
                    logger.error("$tag Session state attempted to transition from $oldValue to $valueToPublish. " +
                            "The state machine may be in an invalid state after this point.")
                }
                // The state is forwarded even when the check returned false, which happens for a
                // repeat of the same state. The throwing branches of canTransition instead raise
                // an IllegalStateException out of this collector.
                oldValue = valueToPublish
                // append to the shared state flow that the shared-state holder controls
                stateFlow.emit(valueToPublish)
            }
        }
    }

    /**
     * Prefixes the holder's log lines, except the reportInvalidTransition message and the thrown
     * error texts.
     */
    abstract val tag: String

    abstract suspend fun handleState(state: SessionState)

    abstract suspend fun shutdown(exitCode: Int, message: String?)

    val sharedStateFlow: SharedFlow<SessionState> get() = stateFlow.asSharedFlow()

    /**
     * Validation and delivery happen asynchronously in the init coroutines, so handleState may not
     * have seen this state when the call returns.
     */
    suspend fun publish(state: SessionState) {
        if (logger.isDebugEnabled) {
            logger.debug("$tag Publish: $state")
        }
        eventFlow.emit(state)
    }

    /**
     * Because of replay 1, this returns the most recent state, not necessarily the initial
     * ConnectingState.
     */
    suspend fun awaitFirstState(): SessionState {
        return stateFlow.first()
    }

    private infix fun SessionState.canTransition(newValue: SessionState): Boolean {
        if (logger.isDebugEnabled) {
            logger.debug("$tag Check state transition $this -> $newValue")
        }
        // Returns true for allowed moves and false only for a repeat of the same state; Connecting
        // to Connecting throws instead. Suspicious moves are logged by reportInvalidTransition but
        // still return true: Busy to Ready, for example, logs "unsafe reconnect" and is published.
        // Any move into Connecting throws, and Failed may move to nothing else. There is no else
        // branch, so a new SessionState subtype must be added to every inner when.
        return when (this) {
            // finite state machine for valid transitions excl. self-state transitions
            is ConnectingState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> true
                is ReadyState, is BusyState, is IdleState, is PausedState, is FailedState -> reportInvalidTransition(this, newValue)
            }
            is ConnectedState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> false
                is ReadyState, is BusyState, is IdleState, is PausedState, is FailedState -> true
            }
            is ReadyState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> reportInvalidTransition(this, newValue)
                is ReadyState -> false
                is BusyState, is IdleState, is PausedState, is FailedState -> true
            }
            is BusyState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> true
                is ReadyState -> reportInvalidTransition(this, newValue)
                is BusyState -> false
                is IdleState -> reportInvalidTransition(this, newValue)
                is PausedState -> reportInvalidTransition(this, newValue)
                is FailedState -> true
            }
            is IdleState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> true
                is ReadyState -> reportInvalidTransition(this, newValue)
                is BusyState -> reportInvalidTransition(this, newValue)
                is IdleState -> false
                is PausedState -> reportInvalidTransition(this, newValue)
                is FailedState -> true
            }
            is PausedState -> when (newValue) {
                is ConnectingState -> throwInvalidTransition(this, newValue)
                is ConnectedState -> true
                is ReadyState -> reportInvalidTransition(this, newValue)
                is BusyState -> reportInvalidTransition(this, newValue)
                is IdleState -> reportInvalidTransition(this, newValue)
                is PausedState -> false
                is FailedState -> true
            }
            is FailedState -> when (newValue) {
                is ConnectingState -> throwInvalidTransitionFrom(this, newValue)
                is ConnectedState -> throwInvalidTransitionFrom(this, newValue)
                is ReadyState -> throwInvalidTransitionFrom(this, newValue)
                is BusyState -> throwInvalidTransitionFrom(this, newValue)
                is IdleState -> throwInvalidTransitionFrom(this, newValue)
                is PausedState -> throwInvalidTransitionFrom(this, newValue)
                is FailedState -> false
            }
        }
    }

    private fun throwInvalidTransition(currentState: SessionState, newState: ConnectingState): Nothing {
        error("Cannot reconnect from within connected state. Current state is $currentState and new state is $newState")
    }

    /**
     * Returning true lets the transition proceed, so the caller logs no second error.
     */
    private fun reportInvalidTransition(currentState: SessionState, newState: SessionState): Boolean {
        logger.error("Attempting currently unsafe reconnect from $currentState to $newState")
        return true
    }

    private fun throwInvalidTransitionFrom(currentState: FailedState, newState: SessionState): Nothing {
        error("Current state is $currentState. Failed state is terminal and does not allow for transitioning to $newState")
    }
}
