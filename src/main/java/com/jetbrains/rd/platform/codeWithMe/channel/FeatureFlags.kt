/*
 * The constructor launches two coroutines in the given scope, and both share the private state
 * flow. The flow starts true and runDelayed sets it false after the delay. The second coroutine's
 * Job is kept as switchedOff, and cancelling the scope cancels both coroutines.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** A flag that is on until [delayMillis] have passed; [switchedOff] completes once the flag reads false. */
internal class FeatureFlags(scope: CoroutineScope, delayMillis: Long) {
  private val flow = MutableStateFlow(true)

  val switchedOff: Job

  init {
    scope.launch(block = DelayedCallLambda(this, delayMillis))
    switchedOff = scope.launch(block = FirstValueLambda(this))
  }

  companion object {
    suspend fun runDelayed(flags: FeatureFlags, delayMillis: Long) {
      delay(delayMillis)
      flags.flow.value = false
    }

    /**
     * Hands out the private flow typed as a read-only Flow.
     */
    fun getFlow(flags: FeatureFlags): Flow<Boolean> = flags.flow
  }
}
