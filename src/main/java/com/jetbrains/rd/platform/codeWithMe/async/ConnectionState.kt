package com.jetbrains.rd.platform.codeWithMe.async

import com.jetbrains.rd.util.reactive.OptProperty

/** A state of a connection: the values of [SynchronizedProperty]. */
interface ConnectionState

/**
 * ConnectedState and FailedState are the values that SynchronizedProperty takes.
 */
data object ConnectedState : ConnectionState

data class FailedState(val error: Throwable) : ConnectionState

/** The connection state; it has no value until the connection is made or fails. */
class SynchronizedProperty : OptProperty<ConnectionState>() {
  /**
   * A failure replaces whatever state was set before, including ConnectedState.
   */
  fun setFailure(state: FailedState) = set(state)
}
