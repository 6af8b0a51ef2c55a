package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Opens one kind of transport to the peer; null when it cannot. */
interface TransportCreator {
  val name: String

  fun type(): TransportType

  suspend fun start(lifetime: LifetimeDefinition): TransportInfo?
}
