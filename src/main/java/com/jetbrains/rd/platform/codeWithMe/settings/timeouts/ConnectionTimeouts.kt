package com.jetbrains.rd.platform.codeWithMe.settings.timeouts

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A timeout that the connection code reads; the connection settings panel may change it. */
class TimeoutSetting(val name: String, val defaultValue: Duration) {
  /**
   * A change written on one thread is seen by the next read on another.
   */
  @Volatile
  var value: Duration = defaultValue

  fun reset() {
    value = defaultValue
  }
}

object ConnectionTimeouts {
  /**
   * Defaults to 5 seconds; the name matches the property name.
   */
  val softCancellationTimeout = TimeoutSetting("softCancellationTimeout", 5.seconds)
}
