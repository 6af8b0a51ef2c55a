/*
 * Tests FrameChannel and WriteQueueChannel over a real loopback socket pair. Each test gets a
 * fresh pair and lifetime, and tearDown ends the lifetime and closes both ends. The tests cover
 * frames arriving whole and in order, the reader closing at end of stream, receive rejecting bad
 * length headers, the reader thread stopping with the lifetime, and the write queue copying data,
 * passing reads through and refusing writes once closed or ended.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.DataFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

/**
 * This binds an ephemeral loopback port and connects a client, which completes through the listen
 * backlog before accept runs. use then closes only the server socket, leaving both connected ends
 * open.
 */
internal fun socketPair(): Pair<SocketChannel, SocketChannel> =
  ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use {
    SocketChannel.open(it.localAddress) to it.accept()
  }

/**
 * Polls every 20 ms for up to 5 seconds (5_000_000_000 ns), then fails through check with an
 * IllegalStateException.
 */
internal fun eventually(condition: () -> Boolean) {
  val end = System.nanoTime() + 5_000_000_000
  while (!condition()) {
    check(System.nanoTime() < end) { "condition not met in time" }
    Thread.sleep(20)
  }
}

@Timeout(30)
class FrameChannelTest {
  private val lifetime = LifetimeDefinition()
  private val pair = socketPair()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    pair.first.close()
    pair.second.close()
  }

  /**
   * The seed shifts the byte pattern, so payloads of the same size still differ.
   */
  private fun bytes(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed).toByte() }

  @Test
  fun `frames sent through the write queue arrive whole and in order, the reader closes at end of stream`() {
    val sender = FrameChannel(lifetime, "host", WriteQueueChannel(lifetime, "host", pair.first, 1.milliseconds))
    val receiver = FrameChannel(lifetime, "peer", pair.second)
    val received = LinkedBlockingQueue<ByteArray>()
    receiver.adviseFrames(lifetime) { received.put((it as DataFrame).bytes) }
    receiver.start()
    // The sizes include an empty frame and two of at least 65536 bytes. Seeding each payload with
    // its index means a reordered or mixed-up frame fails the comparison.
    val sent = listOf(0, 1, 70_000, 5, 65_536, 3).mapIndexed { i, size -> bytes(size, i) }
    sent.forEach { sender.send(DataFrame(it)) }
    sent.forEach { assertArrayEquals(it, received.poll(5, TimeUnit.SECONDS)) }
    // Closing the sending end gives the receiver end of stream, after which the test expects it to
    // close its own socket.
    pair.first.close()
    eventually { !pair.second.isOpen }
  }

  @Test
  fun `receive reads one frame, rejects bad length headers and gives null at end of stream`() = runBlocking {
    val receiver = FrameChannel(lifetime, "peer", pair.second)
    // Each header is written with no body. The test expects both -1 and 300_000_001 to throw, and
    // expects the same channel to then still read a valid 70 000-byte frame.
    for (length in listOf(-1, 300_000_001)) {
      pair.first.write(ByteBuffer.allocate(4).putInt(length).flip())
      assertThrows(IllegalStateException::class.java) { runBlocking { receiver.receive() } }
    }
    FrameChannel(lifetime, "host", pair.first).send(DataFrame(bytes(70_000, 7)))
    assertArrayEquals(bytes(70_000, 7), (receiver.receive() as DataFrame).bytes)
    pair.first.close()
    // With the sender closed, receive yields null instead of throwing.
    assertNull(receiver.receive())
  }

  @Test
  fun `ending the lifetime stops the reader thread`() {
    FrameChannel(lifetime, "reader-under-test", pair.second).start()
    // The reader thread is found by its name suffix; single fails if no thread or several threads
    // match.
    val reader = Thread.getAllStackTraces().keys.single { it.name.endsWith("reader-under-test") }
    lifetime.terminate()
    eventually { !reader.isAlive }
  }

  @Test
  fun `write queue copies and writes in order, reads through, and refuses writes once closed or ended`() {
    val queue = WriteQueueChannel(lifetime, "q", pair.first, 1.milliseconds)
    val source = bytes(10, 1)
    assertEquals(10, queue.write(ByteBuffer.wrap(source)))
    // Zeroing the source after write returns, while the bytes that arrive still match the
    // original, shows the queue took its own copy.
    source.fill(0)
    assertEquals(3, queue.write(ByteBuffer.wrap(bytes(3, 2))))
    val arrived = ByteBuffer.allocate(13)
    while (arrived.hasRemaining()) pair.second.read(arrived)
    assertArrayEquals(bytes(10, 1) + bytes(3, 2), arrived.array())
    pair.second.write(ByteBuffer.wrap(bytes(4, 3)))
    val back = ByteBuffer.allocate(4)
    // Reads pass straight through to the socket, so the 4 bytes written by the peer come back from
    // the queue.
    while (back.hasRemaining()) queue.read(back)
    assertArrayEquals(bytes(4, 3), back.array())
    // Closing the queue closes the underlying socket, and later writes throw
    // ClosedChannelException.
    queue.close()
    assertFalse(pair.first.isOpen)
    assertThrows(ClosedChannelException::class.java) { queue.write(ByteBuffer.wrap(source)) }
    val ended = LifetimeDefinition()
    val other = WriteQueueChannel(ended, "q2", pair.second, 1.milliseconds)
    // Ending the lifetime, without calling close, is also expected to make writes throw.
    ended.terminate()
    assertThrows(ClosedChannelException::class.java) { other.write(ByteBuffer.wrap(source)) }
  }
}
