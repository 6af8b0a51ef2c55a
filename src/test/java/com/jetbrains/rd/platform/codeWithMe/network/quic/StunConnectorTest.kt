/*
 * Checks StunConnector against a jstun demo STUN server that is started once on loopback for the
 * whole class, and against silent UDP sockets that never reply. Every test shares one
 * LifetimeDefinition, ended after each test, and a DatagramSocketWrapper on a free loopback port,
 * and the silent sockets close with that lifetime. The tests cover the first server that answers,
 * the timeout, binding requests that repeat until a nested lifetime ends, and a reply that fails
 * to parse.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType
import de.javawi.jstun.test.demo.StunServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.concurrent.thread

@Timeout(30)
class StunConnectorTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the OS choose the port. Loopback has no NAT, so a STUN server sees exactly this
   * address, and the first test expects it back.
   */
  private val wrapper = DatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))

  @AfterEach
  fun tearDown() = lifetime.terminate()

  private fun silentServer() = DatagramSocket(0, loopback).also { s -> lifetime.onTermination { s.close() } }

  private fun url(port: Int) = StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", port)

  @Test
  fun `the first answering server maps the wrapper's own address`() = runBlocking {
    // The silent server is listed first, so getting an answer shows the connector moves past a
    // server that stays quiet.
    val servers = listOf(url(silentServer().localPort), url(serverPort))
    assertEquals(wrapper.localAddress, StunConnector.getStunnedAddress(lifetime, servers, wrapper))
  }

  @Test
  fun `no answer gives null after the timeout`() = runBlocking {
    val start = System.nanoTime()
    assertNull(StunConnector.getStunnedAddress(lifetime, listOf(url(silentServer().localPort)), wrapper, Duration.ofMillis(700)))
    // 700_000_000 ns is the 700 ms timeout, so null must not come before it.
    assertTrue(System.nanoTime() - start >= 700_000_000)
  }

  @Test
  fun `binding requests go out once per delay until the lifetime ends`() {
    val server = silentServer().apply { soTimeout = 500 }
    val connection = lifetime.createNested()
    StunConnector.maintainStunServerConnection(connection, wrapper, url(server.localPort), Duration.ofMillis(50))
    val packet = DatagramPacket(ByteArray(512), 512)
    repeat(3) {
      server.receive(packet)
      assertEquals(MessageHeaderType.BindingRequest, MessageHeader.parseHeader(packet.data).type)
    }
    connection.terminate()
    // At 50 ms per request, a sender still running would fill each 300 ms wait, while a stopped
    // one lets the receives time out.
    server.soTimeout = 300
    // one request may have been on its way; a sender still running would fill all five
    assertTrue(generateSequence { runCatching { server.receive(packet) }.getOrNull() }.take(5).count() < 5)
  }

  @Test
  fun `an answer that does not parse is logged and skipped`() = runBlocking {
    val relay = silentServer()
    // Each packet that is not from the server first gets a 20-byte packet sent straight back, with
    // its fourth byte set to 8, for the connector to fail to parse. The packet then goes on to the
    // server, and the server's reply goes to the wrapper.
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(512), 512)
      runCatching {
        while (true) {
          relay.receive(packet)
          val fromServer = packet.port == serverPort
          if (!fromServer) relay.send(DatagramPacket(ByteArray(20).also { it[3] = 8 }, 20, wrapper.localAddress))
          packet.socketAddress = if (fromServer) wrapper.localAddress else InetSocketAddress(loopback, serverPort)
          relay.send(packet)
          // receive shrinks the packet's length to what it got, so the length is reset before the
          // next receive.
          packet.setLength(512)
        }
      }
    }
    val warnings = mutableListOf<LogRecord>()
    val log = java.util.logging.Logger.getLogger(StunConnector::class.java.name)
    val capture = object : Handler() {
      // publish may run on a thread other than the test's, hence the lock.
      override fun publish(record: LogRecord) { if (record.level == Level.WARNING) synchronized(warnings) { warnings += record } }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(capture)
    try {
      // The real server saw the relay as the sender, so the mapped address is the relay's.
      assertEquals(relay.localSocketAddress, StunConnector.getStunnedAddress(lifetime, listOf(url(relay.localPort)), wrapper))
    }
    finally {
      log.removeHandler(capture)
    }
    assertTrue(synchronized(warnings) { warnings.any { it.thrown != null } })
  }

  companion object {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private var serverPort = 0
    private lateinit var server: StunServer

    /**
     * Binds port 0 and closes at once, returning the port the OS chose.
     */
    private fun freePort() = DatagramSocket(0, loopback).use { it.localPort }

    @JvmStatic
    @BeforeAll
    fun startServer() {
      serverPort = freePort()
      // the demo server also answers from a changed address and port: 127.0.0.2 is loopback too
      server = StunServer(serverPort, loopback, freePort(), InetAddress.getByName("127.0.0.2")).apply { start() }
    }

    @JvmStatic
    @AfterAll
    fun stopServer() = server.stop()
  }
}
