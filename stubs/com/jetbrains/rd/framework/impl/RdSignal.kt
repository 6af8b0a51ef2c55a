// Stand-in for the protocol framework's model signal: a fired value reaches the handlers on the
// protocol scheduler, as a value from the other side does.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.deliver
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.adviseOn as adviseOnScheduler

class RdSignal<T>(private val owner: IRdDynamic) : ISource<T> {
  private val signal = Signal<T>()

  /**
   * In this stub local handlers get the fired value later on the protocol scheduler, unlike the
   * real signal, which calls them at once.
   */
  fun fire(value: T) = owner.deliver { signal.fire(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = signal.advise(lifetime, handler)

  /** Advises [handler] to run on [scheduler]. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) = adviseOnScheduler(lifetime, scheduler, handler)
}
