/*
 * Moves files between the two sides of a protocol connection. Callers register a pending send or
 * receive under a FileTransmissionRequest. When a session for that request appears in the model's
 * sessions map, the init block hands it to a send or receive handler. The classic path sends one
 * chunk per acknowledgement, and the experimental path, picked by the model's experimentalMode
 * flag, streams packets throttled by the receiver's ackLength. Results reach callers through
 * CompletableFutures, and finished sessions are removed from the model on the protocol scheduler,
 * which ends their lifetimes and runs the handlers' cleanup.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.future.await

private val LOG = Logger.getInstance(FileTransmissionHandler::class.java)

class FileTransmissionHandler(private val lifetime: Lifetime, private val transmissionModel: FileTransmissionModel) :
  FileTransmission {
  // Pending receives. receiveFileAsync adds an entry before it puts the session, so the view
  // callback finds it and removes it, and each entry is handled once.
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  // Pending sends, each a local file plus the future to complete. This side never creates the
  // session for these, so an entry waits until the other side puts a session with an equal
  // request.
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()

  // A single-thread pool (core 0, max 1, idle thread dropped after one minute) used as a
  // sequential scheduler, so experimental reads and writes run one at a time in queue order, away
  // from the protocol thread.
  private val ioScheduler: IScheduler by lazy {
    ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue()).asRdScheduler(ExecutionOrder.Sequential)
  }

  init {
    // Runs for each session entry present or added during lifetime, and sessionLt ends when the
    // entry is removed. Receive is checked before send, so a request registered both ways is
    // treated as a receive.
    transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
      val fileToReceive = filesToReceive.remove(request)
      if (fileToReceive != null) {
        if (isExperimentalMode()) {
          handleReceiveExperimental(sessionLt, session, request, fileToReceive)
        }
        else {
          handleReceive(sessionLt, session, request, fileToReceive)
        }
        return@view
      }
      val fileToSend = filesToSend.remove(request)
      if (fileToSend != null) {
        val (file, onFileSent) = fileToSend
        if (isExperimentalMode()) {
          handleSendExperimental(sessionLt, session, file, onFileSent)
        }
        else {
          handleSend(sessionLt, session, request, file, onFileSent)
        }
        return@view
      }

      // The request matches no pending entry on this side, so the session is only logged.
      LOG.error(decryptString(-201319426, -201295379, 133547511784001L.toInt()) + request.name +
                decryptString(-201319439, -201296329, 133547511784001L.toInt()) + request.uuid)
    }
  }

  // An unset flag reads as false, so the classic path is the default; the flag is read anew for
  // each session.
  private fun isExperimentalMode() = transmissionModel.experimentalMode.valueOrNull ?: false

  // Opens the file, ties the stream's closing to the session lifetime, sends the first chunk at
  // once and then one more chunk per ack from the receiver. If opening fails, an error chunk is
  // fired and onFileSent fails; the empty closeStream is enough because nothing was opened.
  private fun handleSend(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    fileToSend: File,
    onFileSent: CompletableFuture<Unit>,
  ) {
    val stream = catchAndTerminateSession(session, onFileSent, {
      FileInputStream(fileToSend).also { sessionLt.onTermination(it) }
    }, {}) ?: return
    // The buffer is reused for every read; sendNext copies the bytes out before firing, so a sent
    // chunk never shares this array.
    val buffer = ByteArray(chunkSize)
    val shouldContinue = sendNext(stream, buffer, session, onFileSent)
    // If the first read already hit the end or failed, there is nothing to wait for, so no ack
    // subscription is made.
    if (shouldContinue) {
      session.ack.advise(sessionLt) {
        sendNext(stream, buffer, session, onFileSent)
      }
    }

    sessionLt.onTermination {
      LOG.debug(decryptString(1805457186, -1805455223, 133489389022868L.toInt()) + request +
                decryptString(1805457187, -1805464818, 133489389022868L.toInt()) + fileToSend)
    }
  }

  // Reads and fires one chunk and returns true while more data may follow, or false after the end
  // or a failure. Example with chunkSize 512 KB and a 1200 KB file: chunks of 512, 512 and 176 KB
  // are fired, and the read after the third ack returns -1 and fires the empty end chunk.
  private fun sendNext(
    stream: FileInputStream,
    buffer: ByteArray,
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
  ): Boolean = catchAndTerminateSession(session, onFileSent, {
    val bytesRead = stream.read(buffer)
    if (bytesRead < 0) {
      // An empty chunk with eof true and a null error is the classic success marker, on which the
      // receiver completes its future instead of acking.
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, null))
      val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
      try {
        stream.close()
      }
      catch (e: Throwable) {
        errorLogger.error(decryptString(621136756, -621127731, 21561356972742L.toInt()) + "${e.javaClass.name} ${e.message}", e)
      }
      // Completed only after the final chunk is fired, so the caller's future never finishes
      // before the end marker has been handed to the protocol.
      onFileSent.complete(Unit)
      return false
    }
    else {
      // copyOf trims to bytesRead, so a short last chunk carries no leftover bytes from earlier
      // reads.
      val bufferCopy = buffer.copyOf(bytesRead)
      session.chunk.fire(FileTransmissionChunk(bufferCopy, false, null))
    }
    return true
  }, {
    val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
    try {
      stream.close()
    }
    catch (e: Throwable) {
      errorLogger.error(decryptString(1505071855, -1505078239, 101147984898907L.toInt()) + "${e.javaClass.name} ${e.message}", e)
    }
  }) ?: false

  // Creates a temp file (the trailing true asks FileUtil to delete it on exit) and opens it. Each
  // chunk is written on the dispatcher's background scheduler, and an ack goes back after each
  // non-final chunk, so at most one chunk is in flight. An IOException in either setup step
  // removes the session and fails the future.
  private fun handleReceive(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    onFileReceived: CompletableFuture<File>,
  ) {
    val file = catchAndReportFailure(onFileReceived, request) {
      FileUtil.createTempFile(request.name, decryptString(424083368, -424055700, 24447377917442L.toInt()), true)
    } ?: return
    val stream = catchAndReportFailure(onFileReceived, request) { FileOutputStream(file) } ?: return

    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk: FileTransmissionChunk ->
      stream.write(chunk.bytes)
      // Non-final chunks are acked, which makes handleSend read the next one; the end chunk is
      // never acked.
      if (!chunk.eof) {
        session.ack.fire(Unit)
        return@adviseOn
      }
      val error = chunk.error
      LOG.debug(decryptString(853629325, 853620735, 16111275958276L.toInt()) + error)

      if (error == null) {
        onFileReceived.complete(file)
      }
      else {
        // Deletion runs on the common pool; a failure there is only logged.
        CompletableFuture.runAsync {
          val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
          try {
            file.delete()
          }
          catch (e: Throwable) {
            errorLogger.error(decryptString(-519574103, 519580519, 74499983135773L.toInt()) + "${e.javaClass.name} ${e.message}", e)
          }
        }
        onFileReceived.completeExceptionally(IllegalStateException(decryptString(853629326, -853613236, 16111275958276L.toInt()) + error))
      }
      // The sessions map is changed on the protocol scheduler; invokeOrQueue runs at once if
      // already there. Removing the entry ends sessionLt and triggers the cleanup below.
      transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
        transmissionModel.sessions.remove(request)
      }
    }

    // Also runs at once if the lifetime has already ended. The CancellationException only has an
    // effect if the future is still open, since a CompletableFuture keeps its first result.
    sessionLt.onTerminationOrNowSafe {
      LOG.debug(decryptString(-2091581762, -2091588094, 92550158665525L.toInt()) + request)
      val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
      try {
        stream.close()
      }
      catch (e: Throwable) {
        errorLogger.error(decryptString(-2091581823, 2091595855, 92550158665525L.toInt()) + "${e.javaClass.name} ${e.message}", e)
      }
      onFileReceived.completeExceptionally(CancellationException())
    }
  }

  /**
   * Sends [file] to the remote side.
   *
   * @param file local file which will be sent
   * @param request data necessary to identify this particular file transmission
   */
  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    LOG.info(decryptString(-1005526154, 1005519261, 88509680507608L.toInt()) + request.name + " " + request.uuid +
             decryptString(-1005526153, 1005546295, 88509680507608L.toInt()) + file +
             decryptString(-1005526152, 1005545732, 88509680507608L.toInt()))
    val onFileSent = CompletableFuture<Unit>()
    onFileSent.handleAsync { _, exception ->
      if (exception != null) {
        LOG.warn(decryptString(-1553385851, -1553372329, 84098201227017L.toInt()) + request.name + " " + request.uuid +
                 decryptString(-1553385852, -1553398374, 84098201227017L.toInt()) + exception.message,
                 exception)
      }
      else {
        LOG.info(decryptString(-1553385849, 1553397659, 84098201227017L.toInt()) + request.name + " " + request.uuid +
                 decryptString(-1553385850, -1553374290, 84098201227017L.toInt()))
      }
    }
    filesToSend[request] = file to onFileSent
    return onFileSent
  }

  /**
   * Asks the remote side to send the file.
   *
   * @param request data necessary to identify which particular file to receive
   */
  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    LOG.info(decryptString(659216136, -659207387, 96409790115498L.toInt()) + request.name +
             decryptString(659216137, -659225323, 96409790115498L.toInt()))
    val onFileReceived = CompletableFuture<File>()
    onFileReceived.handleAsync { _, exception ->
      if (exception != null) {
        LOG.warn(decryptString(-2145025136, -2144994451, 124989993237008L.toInt()) + request.name + " " + request.uuid +
                 decryptString(-2145025135, 2144998692, 124989993237008L.toInt()) + exception.message, exception)
      }
      else {
        LOG.info(decryptString(-2145025134, -2145019782, 124989993237008L.toInt()) + request.name + " " + request.uuid)
      }
    }

    // The future is registered before the session is put. Putting the session fires the local view
    // callback, which must already find the future, and also tells the other side to start
    // sending.
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = onFileReceived
      transmissionModel.sessions.put(request, FileTransmissionSession())
    }
    return onFileReceived
  }

  /**
   * A variation of [receiveFileAsync] that is cancelable (supports structured concurrency)
   *
   * @param request data necessary to identify this particular file transmission
   *
   * @return received file, or null if the wait was cancelled
   */
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    return try {
      receiveFileAsync(request).await()
    }
    catch (e: CancellationException) {
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  /**
   * A utility method that simplifies fetching of remote files.
   * It initiates the fetch by issuing the model's fetchFile remote call
   * and then awaits [receiveFileAsync] for the returned request.
   *
   * @param remoteFileSystemIndependentPath file system independent path to a remote file
   *
   * @return temporary file containing data if fetch was successful, null otherwise (failures are logged)
   */
  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
    if (request == null) {
      val warningMsg = decryptString(-513044431, 513019950, 120000873212299L.toInt()) + remoteFileSystemIndependentPath +
                       decryptString(-513044432, 513031109, 120000873212299L.toInt())
      LOG.warn(warningMsg)
      return null
    }

    val futureResult = runCatching { receiveFileAsync(request).await() }

    futureResult.exceptionOrNull()?.let { error ->
      val debugMsg = decryptString(-513044435, 513041344, 120000873212299L.toInt()) + remoteFileSystemIndependentPath
      LOG.debug(debugMsg, error)
      cleanUpTransmissionMetadata(request)
    }
    ?: futureResult.getOrNull()?.let { result ->
      val debugMsg = decryptString(-513044429, -513046654, 120000873212299L.toInt()) + remoteFileSystemIndependentPath +
                     decryptString(-513044430, 513023125, 120000873212299L.toInt()) + result
      LOG.debug(debugMsg)
      cleanUpTransmissionMetadata(request)
    }
    return futureResult.getOrNull()
  }

  // Removing the session ends its lifetime, which closes the receive stream and cancels the future
  // if it is still open. Removing from filesToReceive covers a session the view has not handled
  // yet.
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    // resource clean-ups
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      transmissionModel.sessions.remove(request)
    }
    filesToReceive.remove(request)
  }

  companion object {
    // per-character mask used when unpacking the string table
    private val STRING_MASK = intArrayOf(110, 97, 76, 61, 36, 43, 11)

    // key offset selected by the first character of an entry
    private val SUBSTITUTION_TABLE = intArrayOf(
      171, 230, 221, 135, 85, 107, 134, 65, 203, 216,
      194, 32, 80, 132, 38, 246, 34, 105, 208, 82,
      239, 7, 166, 145, 81, 189, 124, 58, 44, 165,
      206, 183, 42, 130, 22, 155, 240, 110, 136, 141,
      30, 159, 100, 108, 125, 15, 253, 152, 12, 8,
      161, 185, 148, 40, 249, 45, 2, 111, 37, 89,
      212, 170, 191, 72, 184, 150, 172, 173, 138, 146,
      97, 11, 158, 149, 55, 204, 227, 168, 220, 57,
      62, 36, 71, 29, 64, 176, 53, 101, 41, 67,
      233, 90, 143, 157, 31, 106, 140, 199, 104, 163,
      48, 112, 122, 154, 190, 23, 226, 59, 137, 77,
      43, 217, 27, 207, 54, 70, 9, 238, 17, 61,
      251, 78, 69, 156, 215, 13, 76, 46, 244, 210,
      169, 117, 79, 84, 198, 241, 86, 51, 167, 128,
      73, 201, 3, 205, 83, 49, 177, 245, 234, 68,
      174, 103, 133, 214, 25, 202, 75, 47, 131, 219,
      250, 116, 153, 175, 164, 192, 182, 113, 19, 247,
      16, 24, 39, 74, 94, 33, 195, 162, 99, 18,
      147, 60, 91, 5, 121, 235, 114, 187, 56, 6,
      123, 139, 151, 120, 218, 10, 243, 35, 144, 252,
      186, 228, 50, 28, 229, 20, 129, 248, 96, 98,
      63, 4, 21, 181, 115, 232, 225, 0, 127, 242,
      92, 119, 236, 209, 222, 118, 14, 196, 200, 109,
      254, 66, 213, 52, 87, 188, 193, 179, 95, 88,
      224, 231, 1, 237, 93, 255, 126, 160, 180, 211,
      223, 26, 178, 102, 197, 142)

    /**
     * Fills up to 47 slots in call order. In each part, the first entry has firstLength
     * characters, and the character right after each entry gives the length of the next one. Every
     * character is XORed with key xor STRING_MASK[i % 7], where i is its position within its
     * entry.
     */
    private val stringTable: Array<String?> = arrayOfNulls<String>(47).also { table ->
      var count = 0

      // each part is a sequence of entries, every entry after the first is prefixed by its length
      fun decodePart(encoded: String, firstLength: Int, key: Int) {
        if (encoded.isEmpty()) return
        var length = firstLength
        var index = 0
        while (true) {
          val chars = encoded.substring(index, index + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor STRING_MASK[i % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          index += length
          if (index >= encoded.length) break
          // The length character is consumed, so the next entry starts right after it.
          length = encoded[index].code
          index++
        }
      }

      decodePart("", 8, 23)
      decodePart("", 5, 71)
    }

    private val stringCache = arrayOfNulls<String>(47)

    /**
     * Picks a slot from index and key, caches the result per slot, and decodes with two running
     * keys: one for even positions and one for odd positions.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor 0x39a8, so callers must pass a pair that
      // gives a slot below 47.
      val slot = (index xor key xor 0x39a8) and 0xffff
      stringCache[slot]?.let { return it }
      val chars = (stringTable[slot] ?: return "").toCharArray()
      val offset = SUBSTITUTION_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Both keys come from seed xor key (low byte for even positions, next byte for odd ones)
      // minus an offset looked up by the first character, wrapped into 0..255; for example, 10
      // minus 30 becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and XORed with the decoded character, so
          // every character depends on those before it at the same parity. For example, key 1
          // rotates to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      stringCache[slot] = result
      return result
    }
  }

  private val chunkSize: Int
      get() {
          // The KB setting defaults to 512 and is clamped to 1..1024, so 2000 gives 1048576 bytes.
          // It is read once per session, when handleSend allocates its buffer.
          return (transmissionModel.chunkSizeKB.valueOrNull ?: 512).coerceIn(1, 1024) * 1024
      }

  private val packetSize: Int get() {
      // Defaults to 16 KB and is clamped to 1..1024 KB, so 0 gives 1024 bytes.
      return (transmissionModel.packetSizeKB.valueOrNull ?: 16).coerceIn(1, 1024) * 1024
  }

  private val ackSize: Long get() {
      // Defaults to 1024 KB and is clamped to 128..16384 KB, so 64 gives 131072 bytes. It is a
      // Long so it can be compared directly with the byte counters.
      return (transmissionModel.ackSizeKB.valueOrNull ?: 1024).coerceIn(128, 16 * 1024) * 1024L
  }

  // Streams packets without waiting for a reply to each one. Reads run on ioScheduler, and the
  // next step is posted to the Swing event thread. Sending pauses while unacknowledged bytes
  // exceed ackSize and resumes when the receiver raises ackLength.
  private fun handleSendExperimental(
      sessionLt: Lifetime,
      session: FileTransmissionSession,
      fileToSend: File,
      onFileSent: CompletableFuture<Unit>,
  ) {
      val stream = catchAndTerminateSessionExperimental(session, onFileSent) { FileInputStream(fileToSend) } ?: return
      // Closing the stream is tied to the session lifetime, and the end-of-data branch below also
      // closes it.
      sessionLt.onTermination(stream)
      val buffer = ByteArray(packetSize)
      var sentLength: Long = 0
      // Set when sending paused for lack of acks; the ackLength listener only resumes sending when
      // this is true, so acks arriving while packets flow don't queue extra reads.
      var ackPending = false

      fun sendPacket(): Boolean =
          catchAndTerminateSessionExperimental(session, onFileSent) {
              val bytesRead = stream.read(buffer)
              if (bytesRead < 0) {
                  // An empty chunk is the experimental end marker; the receiver checks for empty
                  // bytes, not the eof flag.
                  session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, null))
                  onFileSent.complete(Unit)
                  false
              } else {
                  val bufferCopy = buffer.copyOf(bytesRead)
                  session.chunk.fire(FileTransmissionChunk(bufferCopy, false, null))
                  sentLength += bytesRead
                  true
              }
          } ?: false

      fun sendPacketIfPossible() {
          // Example with ackSize 1 MB and 16 KB packets: after 65 packets sentLength is 1064960
          // while ackLength is still 0, so sending pauses. Once the receiver reports 524288, the
          // gap is 540672 and sending resumes.
          ackPending = sentLength - session.ackLength.valueOrDefault(0) > ackSize
          if (ackPending) return
          // Only one read is queued at a time, and the window is checked again on the event thread
          // before the next one.
          ioScheduler.queue {
              if (sendPacket()) {
                  SwingUtilities.invokeLater {
                      sendPacketIfPossible()
                  }
              } else {
                  val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
                  try {
                      stream.close()
                  } catch (e: Throwable) {
                      errorLogger.error(decryptString(-167504737, 167498321, 82042297789739L.toInt()) + "${e.javaClass.name} ${e.message}", e)
                  }
              }
          }
      }
      session.ackLength.advise(sessionLt) {
          if (ackPending) {
              sendPacketIfPossible()
          }
      }
      sendPacketIfPossible()
  }

  // Writes chunks on ioScheduler in arrival order and reports progress by setting ackLength to the
  // total bytes written. An empty chunk ends the transfer: it succeeds if the error is null, and
  // otherwise the file is deleted and the future fails.
  private fun handleReceiveExperimental(
      sessionLt: Lifetime,
      session: FileTransmissionSession,
      request: FileTransmissionRequest,
      onFileReceived: CompletableFuture<File>,
  ) {
      val file = catchAndReportFailure(onFileReceived, request) {
          FileUtil.createTempFile(request.name, decryptString(1601290910, -1601274519, 26252441418522L.toInt()), true)
      } ?: return
      val stream = catchAndReportFailure(onFileReceived, request) { FileOutputStream(file) } ?: return
      var bytesWritten: Long = 0
      session.chunk.adviseOn(sessionLt, ioScheduler) { chunk: FileTransmissionChunk ->
          val chunkBytes = chunk.bytes
          if (chunkBytes.isEmpty()) { // WAS EOF
              // The stream is closed before the future completes, so a caller that opens the file
              // sees all of its bytes.
              catchAndReportFailure(onFileReceived, request) {
                  stream.close()
              } ?: return@adviseOn
              // The removal is queued; the termination handler then finds the future already
              // completed and leaves the file alone.
              terminateSession(request)
              val error = chunk.error
              if (error == null) {
                  onFileReceived.complete(file)
              } else {
                  val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
                  try {
                      file.delete()
                  } catch (e: Throwable) {
                      errorLogger.error(decryptString(-694246943, 694249263, 86439817549909L.toInt()) + "${e.javaClass.name} ${e.message}", e)
                  }
                  onFileReceived.completeExceptionally(IllegalStateException(decryptString(-694246957, 694226929, 86439817549909L.toInt()) + error))
              }
              return@adviseOn
          }
          catchAndReportFailure(onFileReceived, request) {
              stream.write(chunkBytes)
          } ?: return@adviseOn
          bytesWritten += chunkBytes.size
          // The ack goes out only once at least half of ackSize is unacknowledged. With ackSize 1
          // MB and 16 KB packets, the first update is 524288 after 32 packets and the next is
          // 1048576.
          if (bytesWritten - session.ackLength.valueOrDefault(0) < ackSize / 2) return@adviseOn
          session.ackLength.set(bytesWritten)
      }
      sessionLt.onTermination {
          // Queued on ioScheduler, so it runs after chunk writes already queued. The file is
          // deleted whenever the future ended exceptionally, whether through this cancellation or
          // an earlier failure.
          ioScheduler.queue {
              catchAndReportFailure(onFileReceived, request) { stream.close() }
              onFileReceived.completeExceptionally(CancellationException())
              if (onFileReceived.isCompletedExceptionally) file.delete()
          }
      }
  }

  // Always defers to the protocol scheduler, because callers run on ioScheduler or other threads.
  private fun terminateSession(request: FileTransmissionRequest) {
      transmissionModel.protocolOrThrow.scheduler.queue {
          transmissionModel.sessions.remove(request)
      }
  }

  // Only IOException is caught: the session is removed, the receive future fails, and null is
  // returned so callers can stop with ?: return. Other exceptions propagate.
  private inline fun <R> catchAndReportFailure(onFileReceived: CompletableFuture<File>, request: FileTransmissionRequest, block: () -> R) = try {
      block()
  } catch (e: IOException) {
      terminateSession(request)
      onFileReceived.completeExceptionally(e)
      null
  }

  // Catches any Throwable, closes the stream through the callback, and sends a final error chunk
  // holding the exception class and message, so the receiver fails too. It returns null to stop
  // the caller.
  private inline fun <R> catchAndTerminateSession(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> R, closeStream: () -> Unit) = try {
      block()
  } catch (e: Throwable) {
      closeStream()
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, e.javaClass.name + decryptString(720920696, 720925400, 22618018699721L.toInt()) + e.message))
      onFileSent.completeExceptionally(e)
      null
  }

  // Only IOException is caught. The error rides on an empty chunk, which the experimental receiver
  // treats as the end with an error. This wrapper does not close the stream, so
  // handleSendExperimental closes it through its lifetime or its own else branch.
  private inline fun <R> catchAndTerminateSessionExperimental(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> R) = try {
      block()
  } catch (e: IOException) {
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, e.toString()))
      onFileSent.completeExceptionally(e)
      null
  }
}
