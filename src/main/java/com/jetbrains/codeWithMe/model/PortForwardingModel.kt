package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

/** How a listener reacts when its port is taken. */
enum class PortStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

/**
 * LISTENING is the only state; an address or an error travels beside it in RdPortState.
 */
enum class SocketState { LISTENING }

data class RdSocketAddress(val host: String, val port: Int)

/**
 * [socketAddress] and [errorMessage] are null when there is none; readable() shows both cases.
 */
data class RdPortState(val state: SocketState, val socketAddress: RdSocketAddress?, val errorMessage: String?)

/** One chunk of forwarded bytes; [counter] numbers the chunks of a connection. */
class DebugTrafficInfo(val counter: Int, val bytes: ByteArray)

/**
 * One forwarded TCP connection: the listening side sends the client's bytes to the destination and
 * the dialing side sends the local service's bytes back; each side tells of its socket's shutdowns.
 */
class RdConnection(val connectionId: String, val clientInitiatedPortNumber: Int) {
  /**
   * Bytes in each direction travel as DebugTrafficInfo chunks, while the shutdown signals carry no
   * data.
   */
  val toServerSocket = Signal<DebugTrafficInfo>()
  val toDestinationSocket = Signal<DebugTrafficInfo>()
  val ready = Signal<Unit>()
  val destinationSocketInputShutdown = Signal<Unit>()
  val destinationSocketOutputShutdown = Signal<Unit>()
  val acceptedConnectionSocketInputShutdown = Signal<Unit>()
  val acceptedConnectionSocketOutputShutdown = Signal<Unit>()
}

/** A local service port forwarded from a listener elsewhere, shared by both sides. */
class RdForwardedPort(
  val portNumber: Int,
  val portStrategy: PortStrategy,
  val desiredSocketAddress: RdSocketAddress?
) {
  /**
   * Has no value until a state is set for this port.
   */
  val rdPortState = OptProperty<RdPortState>()
  /**
   * One entry per forwarded connection of this port.
   */
  val connections = ViewableList<RdConnection>()
}
