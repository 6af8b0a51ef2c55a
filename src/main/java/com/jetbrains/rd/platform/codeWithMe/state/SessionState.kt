/*
 * Defines seven singleton session states under a sealed class, so a when over SessionState can be
 * exhaustive without an else branch.
 */
package com.jetbrains.rd.platform.codeWithMe.state

sealed class SessionState

data object ConnectingState : SessionState()

data object ConnectedState : SessionState()

data object ReadyState : SessionState()

data object BusyState : SessionState()

data object IdleState : SessionState()

data object PausedState : SessionState()

data object FailedState : SessionState()
