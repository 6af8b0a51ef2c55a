// Stand-in for the platform's protocol dispatcher: gives a protocol scheduler its background scheduler.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.ForkJoinPool

object RdDispatcher {
  /** Runs work off the protocol thread, in no set order. */
  val backgroundScheduler: IScheduler = ForkJoinPool.commonPool().asRdScheduler(ExecutionOrder.OutOfOrder)
}

val IScheduler.asRdDispatcher: RdDispatcher get() = RdDispatcher
