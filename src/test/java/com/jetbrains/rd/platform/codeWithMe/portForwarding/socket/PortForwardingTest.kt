/*
 * Checks port forwarding over real loopback TCP. forward builds both sides on one RdForwardedPort
 * model and reads the listening port back from the model's port state. Echo services and clients
 * run on daemon threads, and every server and wrapper hangs on one LifetimeDefinition that is
 * ended after each test. The cases are two clients at once, the busy-port strategies, a service
 * that is not listening, ending the lifetime, and moving the listener.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.valueOrThrow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@Timeout(20)
class PortForwardingTest {
  private val lifetimeDef = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()

  @AfterEach
  fun tearDown() = lifetimeDef.terminate()

  /** Distinct ports that were free a moment ago. */
  private fun freePorts(n: Int) = List(n) { ServerSocket(0, 1, loopback) }.map { it.use { s -> s.localPort } }

  /** A local service that sends back what it gets, until the client ends its output. */
  private fun echoService(): Int {
    val server = ServerSocket(0, 50, loopback)
    // Closing the server at termination makes accept throw, which ends the accept loop.
    lifetimeDef.onTermination(server)
    thread(isDaemon = true) {
      while (true) {
        val socket = try { server.accept() } catch (e: IOException) { break }
        // transferTo copies until the client shuts its output, and use then closes the socket, so
        // the client reads end of stream.
        thread(isDaemon = true) { socket.use { it.getInputStream().transferTo(it.getOutputStream()) } }
      }
    }
    return server.localPort
  }

  /** Both sides over one shared port model: the listener and the side that dials the service. */
  private fun forward(servicePort: Int, strategy: PortStrategy, listenPort: Int?): ServerSocketWrapper {
    // A null listenPort leaves the model with no requested listen address.
    val rdPort = RdForwardedPort(servicePort, strategy, listenPort?.let { RdSocketAddress("127.0.0.1", it) })
    SocketWrapperForPort(lifetimeDef, rdPort)
    return ServerSocketWrapper(lifetimeDef, rdPort, "test-port").apply { start() }
  }

  /**
   * valueOrThrow and !! fail if the model has no state or no socket address yet.
   */
  private val ServerSocketWrapper.listeningPort get() = rdPort.rdPortState.valueOrThrow.socketAddress!!.port

  private fun client(port: Int) = Socket(loopback, port).apply { soTimeout = 10_000 }

  private fun assertEchoes(clients: List<Socket>) {
    // Each text is "client i;" repeated 1500 times, which is 13,500 bytes for a one-digit i. The
    // texts differ per client, so crossed streams fail the comparison. All clients write before
    // any client reads.
    val texts = clients.mapIndexed { i, socket ->
      "client $i;".repeat(1500).also {
        socket.getOutputStream().write(it.toByteArray())
        socket.shutdownOutput()
      }
    }
    clients.forEachIndexed { i, socket -> socket.use { assertEquals(texts[i], it.getInputStream().readAllBytes().decodeToString()) } }
  }

  @Test
  fun `two clients at once get their own bytes back through the forwarded port`() {
    val wrapper = forward(echoService(), PortStrategy.ERROR_WHEN_BUSY, freePorts(1)[0])
    assertEchoes(List(2) { client(wrapper.listeningPort) })
  }

  @Test
  fun `a taken port is reassigned or fails by the port strategy`() {
    val servicePort = echoService()
    // With no listen address given, the test expects the listener to want the service's own port,
    // which the echo service already holds.
    val wrapper = forward(servicePort, PortStrategy.REASSIGN_WHEN_BUSY, null)
    assertNotEquals(servicePort, wrapper.listeningPort)
    assertEchoes(listOf(client(wrapper.listeningPort)))

    assertThrows<BindException> { forward(servicePort, PortStrategy.ERROR_WHEN_BUSY, null) }
  }

  @Test
  fun `a service that is not listening shuts the client's connection down`() {
    val (servicePort, listenPort) = freePorts(2)
    forward(servicePort, PortStrategy.ERROR_WHEN_BUSY, listenPort)
    // read gives -1, meaning the forwarder ended the client's connection without sending data.
    client(listenPort).use { assertEquals(-1, it.getInputStream().read()) }
  }

  @Test
  fun `ending the forwarded port closes the connection to the service`() {
    val service = ServerSocket(0, 1, loopback)
    val wrapper = forward(service.localPort, PortStrategy.ERROR_WHEN_BUSY, freePorts(1)[0])
    client(wrapper.listeningPort).use {
      // use closes the service's server socket once one connection is accepted, while the accepted
      // socket stays open.
      service.use { it.accept() }.use { accepted ->
        accepted.soTimeout = 5_000
        lifetimeDef.terminate()
        // -1 means the forwarder closed its connection to the service when the lifetime ended.
        assertEquals(-1, accepted.getInputStream().read())
      }
    }
  }

  @Test
  fun `changeListeningSocket moves the listener`() {
    val (oldPort, newPort) = freePorts(2)
    val wrapper = forward(echoService(), PortStrategy.ERROR_WHEN_BUSY, oldPort)
    wrapper.changeListeningSocket(newPort)
    // Polls until the model reports the new port, and the class Timeout bounds the wait.
    while (wrapper.listeningPort != newPort) Thread.sleep(10)
    assertEchoes(listOf(client(newPort)))
    assertThrows<ConnectException> { Socket(loopback, oldPort) }
  }
}
