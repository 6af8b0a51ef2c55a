// Stand-in for the platform's protocol dispatcher: the protocol scheduler and a background scheduler beside it.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.ForkJoinPool

class RdDispatcher(val scheduler: IScheduler) {
  val backgroundScheduler: IScheduler get() = background

  private companion object {
    val background = ForkJoinPool.commonPool().asRdScheduler(ExecutionOrder.OutOfOrder)
  }
}

val IScheduler.asRdDispatcher: RdDispatcher get() = RdDispatcher(this)
