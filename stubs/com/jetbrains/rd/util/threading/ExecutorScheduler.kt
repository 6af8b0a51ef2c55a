// Stand-in for the protocol framework's executor scheduler: runs queued actions on an executor.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor

/** Actions run in the order that the executor takes them: [executionOrder] only names that order. */
@Suppress("UNUSED_PARAMETER")
fun Executor.asRdScheduler(executionOrder: ExecutionOrder): IScheduler = ExecutorScheduler(this)

private class ExecutorScheduler(private val executor: Executor) : IScheduler {
  private val running = ThreadLocal.withInitial { false }

  override val isActive: Boolean get() = running.get()

  override fun queue(action: () -> Unit) = executor.execute {
    running.set(true)
    try {
      action()
    }
    catch (e: Throwable) {
      RdDefaultErrorLoggerHolder.getDefaultErrorLogger().error("scheduled action failed", e)
    }
    finally {
      running.set(false)
    }
  }
}
