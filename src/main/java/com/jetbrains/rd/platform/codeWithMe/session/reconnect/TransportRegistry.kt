package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** The transport creators of a session, and the start that races them. */
interface TransportRegistry {
  val creators: List<TransportCreator>

  fun addCreator(creator: TransportCreator)

  fun addCreators(creators: List<TransportCreator>)

  fun getCreators(transportType: TransportType): List<TransportCreator>

  suspend fun start(lifetime: Lifetime): TransportInfo
}
