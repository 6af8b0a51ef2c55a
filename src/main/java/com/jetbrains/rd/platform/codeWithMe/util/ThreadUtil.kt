package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  private const val JOIN_TIMEOUT_MS = 1000L

  /** Interrupts [thread] and waits a bounded time for it to end; the calling thread never joins itself. */
  fun gracefullyJoinThread(thread: Thread) {
    if (thread === Thread.currentThread()) return
    thread.interrupt()
    // Returns after at most 1000 ms, even if the thread is still alive.
    thread.join(JOIN_TIMEOUT_MS)
  }
}
