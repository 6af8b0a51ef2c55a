package com.jetbrains.rd.platform.codeWithMe.async.continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Runs the wrapped suspend [call] as a state machine: label 0 starts the call, label 1 takes the result
 * that [ResumeContinuation] brings back when the call completes after suspending.
 */
internal class ContinuationHost(private val call: suspend () -> Any?) {
  suspend fun run(): Any? = suspendCoroutineUninterceptedOrReturn { resume(this, it) }

  companion object {
    @JvmStatic
    fun resume(host: ContinuationHost, completion: Continuation<Any?>): Any? {
      val continuation =
        if (completion is ResumeContinuation && completion.label and Integer.MIN_VALUE != 0) {
          completion.label -= Integer.MIN_VALUE
          completion
        }
        else ResumeContinuation(host, completion)
      return when (continuation.label) {
        0 -> {
          continuation.label = 1
          // The label becomes 1 before the call starts, so a resume after suspension reads the
          // result instead of starting the call twice.
          host.call.startCoroutineUninterceptedOrReturn(continuation)
        }
        // The result is present only when resumed; getOrThrow rethrows the call's failure.
        1 -> continuation.result!!.getOrThrow()
        else -> error("Unexpected label ${continuation.label}")
      }
    }
  }
}
