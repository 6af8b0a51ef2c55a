/*
 * A continuation frame records the value it is resumed with, flags its label as resumed, and
 * passes itself to ContinuationHost.resume, whose return value invokeSuspend hands back to the
 * coroutine machinery.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rd.platform.codeWithMe.async.continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(private val host: ContinuationHost, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
  @JvmField
  var data: Any? = null

  @JvmField
  var result: Result<*>? = null

  /**
   * The low bits keep the state number after invokeSuspend sets the sign bit.
   */
  @JvmField
  var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Set the sign bit so the suspending function knows it is being resumed
    label = label or Integer.MIN_VALUE
    return ContinuationHost.resume(host, this)
  }
}
