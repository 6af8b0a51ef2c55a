/*
 * Checks the connected property of SocketConnection over a loopback TCP connection to a
 * ServerSocketChannel on a free port, awaiting each state with eventually. The expected states are
 * ConnectedState, then DisconnectedState once a FrameChannel reading the same channel hits end of
 * stream, and FailedState on a refused connection. Ending the lifetime must close the channel.
 */
package com.jetbrains.rd.platform.codeWithMe.socket

import com.jetbrains.rd.platform.codeWithMe.async.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.async.FailedState
import com.jetbrains.rd.platform.codeWithMe.channel.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.channel.eventually
import com.jetbrains.rd.platform.codeWithMe.connection.DisconnectedState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

@Timeout(30)
class SocketConnectionTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val address = server.localAddress

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  private fun connect(): Pair<SocketConnection, SocketChannel> {
    val channel = SocketChannel.open()
    channel.configureBlocking(false)
    // In non-blocking mode, connect only starts the handshake and returns, so SocketConnection
    // gets a channel whose connection is still pending.
    channel.connect(address)
    channel.configureBlocking(true)
    return SocketConnection(lifetime, "test", channel) to channel
  }

  @Test
  fun `connects, then is disconnected once the reader closes the channel at end of stream`() {
    val (connection, channel) = connect()
    eventually { connection.connected.valueOrNull == ConnectedState }
    FrameChannel(lifetime, "host", channel).start()
    // Closing the accepted socket gives the client's reader end of stream.
    server.accept().close()
    eventually { connection.connected.valueOrNull == DisconnectedState }
  }

  @Test
  fun `ending the lifetime closes the socket`() {
    val (connection, channel) = connect()
    eventually { connection.connected.valueOrNull == ConnectedState }
    lifetime.terminate()
    assertFalse(channel.isOpen)
  }

  @Test
  fun `a refused connection fails`() {
    // With the server closed, nothing listens on the address, so the connect is refused.
    server.close()
    val (connection, _) = connect()
    eventually { connection.connected.valueOrNull is FailedState }
  }
}
