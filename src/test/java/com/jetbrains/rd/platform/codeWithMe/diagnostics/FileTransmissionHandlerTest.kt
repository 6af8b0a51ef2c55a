/*
 * Tests FileTransmissionHandler end to end. A 300 000-byte file must arrive intact in both modes,
 * and a sender's open failure must reach the receiver. A receiver that cannot create its file must
 * fail at once, and an experimental receive whose session is removed must be cancelled. fetchFile
 * must follow the other side's answer, and a cancelled receiveFileAsyncCancellable must return
 * null and remove its session.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rd.framework.protocolOrThrow
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import javax.swing.SwingUtilities
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

// Host and client each have a handler over one model; the protocol scheduler is the event thread, as in the IDE.
@Timeout(30)
class FileTransmissionHandlerTest {
  private val lifetime = LifetimeDefinition()
  /**
   * With 64 KB chunks the 300 000-byte file spans five chunks at 65 536 bytes each, the last one
   * partial. Each chunk is split into four 16 KB packets.
   */
  private val model = FileTransmissionModel(Protocol(Executor { SwingUtilities.invokeLater(it) }.asRdScheduler(ExecutionOrder.Sequential))).apply {
    chunkSizeKB.set(64)
    packetSizeKB.set(16)
    ackSizeKB.set(128)
  }
  private val host = FileTransmissionHandler(lifetime, model)
  private val client = FileTransmissionHandler(lifetime, model)
  private val bytes = Random(1).nextBytes(300_000)
  private val source = File.createTempFile("sent", ".bin").apply { writeBytes(bytes); deleteOnExit() }

  /**
   * A fresh random id per request keeps the sessions of separate calls from sharing a key.
   */
  private fun request() = FileTransmissionRequest("sent.bin", UUID.randomUUID().toString())

  @AfterEach
  fun tearDown() = lifetime.terminate()

  @ParameterizedTest
  @ValueSource(booleans = [false, true])
  fun `the file arrives byte-identical`(experimental: Boolean) {
    model.experimentalMode.set(experimental)
    val request = request()
    // The send starts before the receive. sent.get is called last so that a failure on the sending
    // side still fails the test.
    val sent = host.sendFileAsync(source, request)
    assertArrayEquals(bytes, client.receiveFileAsync(request).get().readBytes())
    sent.get()
  }

  @ParameterizedTest
  @ValueSource(booleans = [false, true])
  fun `a sender that cannot open its file fails the receiver with its error`(experimental: Boolean) {
    model.experimentalMode.set(experimental)
    val request = request()
    val sent = host.sendFileAsync(File(source.path + ".missing"), request)
    val error = assertThrows<ExecutionException> { client.receiveFileAsync(request).get() }.cause!!
    // The receiver's cause carries the sender's own error text, which names the missing path.
    assertTrue(error.message!!.contains(".missing (No such file"), error.message)
    assertThrows<ExecutionException> { sent.get() }
  }

  @Test
  fun `a receiver that cannot create its file fails at once`() {
    // 120 characters take 360 bytes in UTF-8, which is longer than common file systems allow for
    // one file name, so creating the file fails.
    val request = FileTransmissionRequest("報告書".repeat(40), UUID.randomUUID().toString())
    val error = assertThrows<ExecutionException> { client.receiveFileAsync(request).get(5, TimeUnit.SECONDS) }.cause
    assertInstanceOf(IOException::class.java, error)
  }

  @Test
  fun `an experimental receive whose session ends before the end fails instead of waiting`() {
    model.experimentalMode.set(true)
    val request = request()
    val received = client.receiveFileAsync(request)
    // As soon as the receive's session appears, it is removed on the protocol scheduler, ending
    // the session before any data ends it.
    model.sessions.view(lifetime) { _, key, _ -> model.protocolOrThrow.scheduler.queue { model.sessions.remove(key) } }
    assertThrows<CancellationException> { received.get(5, TimeUnit.SECONDS) }
  }

  @Test
  fun `fetchFile receives the file that the other side sends for the path`() = runBlocking {
    // The other side answers a path by creating a request and having the host send that file under
    // it.
    model.fetchFile.set { path -> request().also { host.sendFileAsync(File(path), it) } }
    assertArrayEquals(bytes, client.fetchFile(source.path)!!.readBytes())
  }

  @Test
  fun `fetchFile returns null when the other side answers no request`() = runBlocking {
    model.fetchFile.set { null }
    assertNull(client.fetchFile(source.path))
  }

  @Test
  fun `a cancelled receiveFileAsyncCancellable returns null and removes the session`() = runBlocking {
    val added = CompletableDeferred<Unit>()
    val removed = CompletableDeferred<FileTransmissionRequest>()
    model.sessions.view(lifetime) { entryLifetime, request, _ ->
      added.complete(Unit)
      entryLifetime.onTermination { removed.complete(request) }
    }
    val request = request()
    // result starts non-null, so assertNull proves the call returned null rather than throwing,
    // which would leave source in place.
    var result: File? = source
    val job = launch(Dispatchers.Default) { result = client.receiveFileAsyncCancellable(request) }
    // Waiting for the session entry ensures the cancel hits a receive that is already registered.
    added.await()
    job.cancel()
    job.join()
    assertNull(result)
    // The session whose entry lifetime ended must be the one that was cancelled.
    assertEquals(request, removed.await())
  }
}
