// Stand-in for the protocol framework's protocol and model binding. There is no wire: both sides share
// one model object, and what one side sends reaches the handlers on the protocol scheduler.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler

class Protocol(val scheduler: IScheduler)

/** A model part that may be bound to a protocol. */
interface IRdDynamic {
  val protocol: Protocol?
}

val IRdDynamic.protocolOrThrow: Protocol
  get() = protocol ?: throw IllegalStateException("$this is not bound to a protocol")

/** A model part that is bound through the part that holds it. */
open class RdBindableBase : IRdDynamic {
  @Volatile
  var parent: IRdDynamic? = null

  override val protocol: Protocol? get() = parent?.protocol
}

/** Runs [action] on the protocol scheduler, as a message from the other side; at once while unbound. */
internal fun IRdDynamic.deliver(action: () -> Unit) {
  val protocol = protocol
  if (protocol == null) action() else protocol.scheduler.queue(action)
}
