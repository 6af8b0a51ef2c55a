/*
 * Starts a socket transport. The creator connects a SocketChannel to
 * SocketTransportSettings.peerHost on its port and waits for SocketConnection to report a first
 * connection state. Only on ConnectedState does it wrap the socket in a WriteQueueChannel and a
 * FrameChannel, returned inside TransportInfo. Everything is bound to a lifetime nested in the
 * caller's, which is terminated here on a refused state or on any exception and is otherwise
 * handed to the caller with the TransportInfo.
 */
package com.jetbrains.rd.platform.codeWithMe.session.transport

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.async.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.async.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.channel.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.channel.WriteQueueChannel
import com.jetbrains.rd.platform.codeWithMe.session.reconnect.TransportCreator
import com.jetbrains.rd.platform.codeWithMe.session.reconnect.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.socket.SocketConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Where the socket transport connects to and how its writes are batched. */
object SocketTransportSettings {
  /**
   * Both settings are volatile so that a value set on another thread is seen by the next start,
   * which reads each of them once.
   */
  @Volatile
  var peerHost: InetAddress = InetAddress.getLoopbackAddress()

  @Volatile
  var flushDelay: Duration = 5.milliseconds
}

/** Connects a socket to the peer's [port]; its frames go through a write queue over the socket. */
class SocketTransportCreator(private val port: Int) : TransportCreator {
  override val name: String = "socket:$port"

  override fun type(): TransportType = TransportType.Socket

  override suspend fun start(lifetime: LifetimeDefinition): TransportInfo? {
    val transportLifetime = lifetime.createNested()
    try {
      val socketChannel = SocketChannel.open()
      socketChannel.configureBlocking(false)
      socketChannel.connect(InetSocketAddress(SocketTransportSettings.peerHost, port))
      // the connection finishes in SocketConnection, blocking
      socketChannel.configureBlocking(true)
      val connection = SocketConnection(transportLifetime, name, socketChannel)
      val state = CompletableDeferred<ConnectionState>()
      connection.connected.advise(transportLifetime) { state.complete(it) }
      // This suspends until the first state is advised; later states cannot change the result,
      // because completing an already completed deferred has no effect.
      if (state.await() != ConnectedState) {
        transportLifetime.terminate()
        return null
      }
      val writeQueue = WriteQueueChannel(transportLifetime, name, socketChannel, SocketTransportSettings.flushDelay)
      return TransportInfo(name, type(), FrameChannel(transportLifetime, name, writeQueue), transportLifetime)
    }
    catch (e: Throwable) {
      // Catching Throwable also covers CancellationException, so a cancelled start ends the nested
      // lifetime too before the error is rethrown.
      transportLifetime.terminate()
      throw e
    }
  }
}
