/*
 * Checks TransportManager.start and getCreators' filtering by type. start runs over real
 * SocketTransportCreator instances on RemotePeer ports plus a Fake whose start always throws. The
 * tests expect the accepting creator to win whatever the others do, and a TransportStartException
 * when none succeeds or there are no creators.
 */
package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.session.remote.RemotePeer
import com.jetbrains.rd.platform.codeWithMe.session.transport.SocketTransportCreator
import com.jetbrains.rd.platform.codeWithMe.session.transport.errors.TransportStartException
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.io.IOException

@Timeout(30)
class TransportManagerTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() = lifetime.terminate()

  /**
   * type is what getCreators filters on, and start throws IOException on every call.
   */
  private class Fake(override val name: String, val type: TransportType) : TransportCreator {
    override fun type() = type
    override suspend fun start(lifetime: LifetimeDefinition): TransportInfo? = throw IOException("cannot start")
  }

  private fun peer(refuse: Boolean = false) = SocketTransportCreator(RemotePeer(lifetime, 0, refuse).port)

  /**
   * The peer's lifetime ends before its port is read, so the tests use this creator as one that
   * gives null.
   */
  private fun closedPort() = SocketTransportCreator(RemotePeer(LifetimeDefinition().apply { terminate() }, 0).port)

  /**
   * runBlocking is needed because start suspends. The manager and start share the test's lifetime.
   */
  private fun start(vararg creators: TransportCreator) = runBlocking {
    TransportManager(lifetime).apply { addCreators(creators.toList()) }.start(lifetime)
  }

  @Test
  fun `start returns the transport whose check succeeds, a refusing one loses`() {
    val accepting = peer()
    // The refusing creator comes first, so list order alone cannot decide the winner.
    assertEquals(accepting.name, start(peer(refuse = true), accepting).name)
  }

  @Test
  fun `a creator giving null or throwing does not stop another from winning`() {
    val accepting = peer()
    val transport = start(closedPort(), Fake("throws", TransportType.Socket), accepting)
    assertEquals(accepting.name, transport.name)
    assertEquals(TransportType.Socket, transport.type)
  }

  @Test
  fun `start fails when every creator gives null, throws or is refused, or there is none`() {
    assertThrows(TransportStartException::class.java) { start(closedPort(), Fake("throws", TransportType.Socket), peer(refuse = true)) }
    // With no creators, start also throws rather than returning null.
    assertThrows(TransportStartException::class.java) { start() }
  }

  @Test
  fun `getCreators filters by type`() {
    val socket = Fake("socket", TransportType.Socket)
    val quic = Fake("quic", TransportType.Quic)
    val manager = TransportManager(lifetime).apply { addCreators(listOf(socket, quic)) }
    assertEquals(listOf(quic), manager.getCreators(TransportType.Quic))
  }
}
