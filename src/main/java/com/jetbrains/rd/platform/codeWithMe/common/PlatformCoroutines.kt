/*
 * A process-wide singleton scope on the IO dispatcher.
 */
package com.jetbrains.rd.platform.codeWithMe.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The scope that the connection code launches its coroutines in. */
class PlatformCoroutines private constructor() {
  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
   */
  val scope = CoroutineScope(SupervisorJob() + dispatcher)

  companion object {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    // Created eagerly along with the companion.
    private val instance = PlatformCoroutines()

    fun getInstance(): PlatformCoroutines = instance
  }
}
