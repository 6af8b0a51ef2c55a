// Stand-in for the IDE platform's remote-development lifetime helpers.
package com.intellij.remoteDev.util

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [action] when the lifetime ends, or now if it has ended; a throw is logged, not passed on. */
fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) = onTermination {
  try {
    action()
  }
  catch (e: Throwable) {
    Logger.getInstance(Lifetime::class.java).error("termination action failed", e)
  }
}
