/*
 * Wraps a byte channel so that writes go into an unbounded queue and a dedicated daemon thread
 * flushes them to the wrapped gathering channel. In the IS_TRACE_LOGGING branch, write copies the
 * caller's bytes into the queue. runWriteLoop polls the queue, waits flushDelay, then has
 * writeQueued drain everything queued into one repeated gathering write. A throwable stored in
 * failure stops the loop and makes later write calls rethrow it. Reads go straight to the wrapped
 * channel, and lifetime termination hands the writer thread to a pool task that joins and
 * interrupts it.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import com.intellij.openapi.diagnostic.trace
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.codeWithMe.socket.ChannelLike
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * T must be both a ByteChannel and a GatheringByteChannel so that writeQueued can pass an array of
 * buffers to a single write call.
 */
internal class WriteQueueChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushDelay: Duration,
) : ChannelLike, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded, so put does not wait for capacity; caller threads add to it and the flush thread is
   * the consumer.
   */
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds a throwable set by recordFailure; once non-null, runWriteLoop and its drain loop stop,
   * and write rethrows it.
   */
  private val failure = AtomicReference<Throwable?>()
  /**
   * The prefix comes from the string table, with channelName appended.
   */
  override val name: String = decrypt(-598334550 - 8771, 598334550 - 5108, 76020322796629L.toInt()) + channelName

  init {
    // Started during construction, so the loop is already polling before the first write; as a
    // daemon thread it does not keep the JVM alive.
    val flushThread = thread(isDaemon = true, name = decrypt(-598334550 - 8778, 598334550 - 3555, 76020322796629L.toInt()) + channelName, priority = 10) {
      runWriteLoop()
    }

    // Registered only while the lifetime is still alive; shutdown then runs when the lifetime
    // terminates.
    lifetime.onTerminationIfAlive {
      shutdownWriterThread(flushThread)
    }
  }

  override fun isOpen(): Boolean = channel.isOpen

  override fun close() {
    if (!IS_TRACE_LOGGING) return
    val seed = 127353623351989L.toInt()
    logger.trace { decrypt(-746967930 + 60156, 746967930 - 65061, seed) + channelName + decrypt(-746967930 + 60157, -746836860 - 44954, seed) }
    // After this, the wrapped channel's isOpen is false, and write checks that before queuing
    // anything.
    channel.close()
  }

  /**
   * Reads bypass the write queue entirely.
   */
  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  override fun write(src: ByteBuffer): Int {
    val verbose = IS_TRACE_LOGGING
    val seed = 105304719824762L.toInt()

    // This local shadows the field, which is why the field is read as this.failure.
    val failure = when {
      verbose -> {
        when {
          // A closed channel or ended lifetime is rejected before anything is queued.
          !isOpen || lifetime.isNotAlive -> {
            logger.trace {
              decrypt(711710100 - 50003, -711710100 + 29376, seed) + channelName +
              decrypt(711710100 - 50004, -711710100 + 26766, seed) + isOpen +
              decrypt(711710100 - 49997, -711710100 + 34422, seed) + lifetime.isAlive
            }
            throw ClosedChannelException()
          }
          else -> {
            this.failure.get()
          }
        }
      }
      else -> {
        if (isOpen) throw ClosedChannelException()
        this.failure.get()
      }
    }

    if (failure == null) {
      if (verbose) {
        val bufferSize = src.remaining()
        // An empty buffer returns 0 and adds nothing to the queue.
        if (bufferSize <= 0) return 0

        // A copy of the remaining bytes is queued, not src itself, so the flush thread is not
        // reading a buffer the caller may reuse.
        val copy = src.copyRemaining()
        queue.put(ByteBuffer.wrap(copy))
        logger.trace {
          decrypt(711710100 - 50003, -711710100 + 29376, seed) + channelName +
          decrypt(711710100 - 49999, 711710100 - 35287, seed) + bufferSize +
          decrypt(711710100 - 50000, 711710100 - 37221, seed)
        }

        // The count means accepted into the queue, not yet written: a src with 100 bytes remaining
        // returns 100 before any byte reaches the channel.
        return bufferSize
      }
      else {
        return if (logger.isTraceEnabled) 1 else 0
      }
    }

    if (verbose) logger.trace { decrypt(711710100 - 50003, -711710100 + 29376, seed) + channelName + decrypt(711710100 - 49998, -711710100 + 22868, seed) }
    // Once a failure is recorded, every later write that reaches this point throws that same
    // throwable.
    throw failure
  }

  /**
   * firstElement is the buffer runWriteLoop polled, or null after a poll timeout or from the drain
   * loop; it goes first and drainTo appends the rest in queue order.
   */
  private fun writeQueued(firstElement: ByteBuffer?) {
    val verbose = isDebugMode
    val seed = 61215065933812L.toInt()

    val next = arrayListOf<ByteBuffer>()
    if (!verbose && firstElement != null) next.add(firstElement)
    queue.drainTo(next)
    if (!verbose && next.isEmpty()) return
    try {
      // The array holds the same ByteBuffer objects as next, so positions advanced by
      // channel.write show up in next's hasRemaining checks.
      val nextIt = next.toTypedArray()
      if (verbose || logger.isTraceEnabled) {
        // The logged size is the sum of remaining bytes, e.g. buffers of 10 and 30 bytes give 40.
        val nextSize = if (verbose) 0 else next.sumOf { it.remaining() }
        logger.trace(
          decrypt(-1102954050 + 16657, 1102954050 - 45216, seed) + channelName +
          decrypt(-1102954050 + 16663, -1102954050 + 46895, seed) + nextSize +
          decrypt(-1102954050 + 16662, -1102954050 + 32632, seed)
        )
      }

      // do real job
      while (next.any { it.hasRemaining() }) {
        // A gathering write may write only part of the data, so the loop repeats until every
        // buffer is empty.
        channel.write(nextIt)
      }
    }

    catch (e: ClosedByInterruptException) {
      // These four exception types go to handleWriteError without recordFailure, so the failure
      // field is left unchanged.
      handleWriteError(e, next)
    }
    catch (e: InterruptedException) {
      handleWriteError(e, next)
    }
    catch (e: ClosedChannelException) {
      handleWriteError(e, next)
    }
    catch (e: NeedsWriteException) {
      handleWriteError(e, next)
    }
    catch (t: Throwable) {
      // Recording first lets write surface the error and stops runWriteLoop, before
      // handleWriteError may close the channel.
      recordFailure(t)
      handleWriteError(t, next)
    }
  }

  /**
   * next is a local list and is not put back on the queue, so any bytes still remaining in it are
   * dropped after the warning.
   */
  private fun handleWriteError(t: Throwable, next: List<ByteBuffer>) {
    val seed = 111410038972415L.toInt()
    logger.warn(decrypt(-1412672460 - 14704, 1412672460 - 5667, seed) + channelName + decrypt(-1412672460 - 14679, 1412672460 + 18080, seed), t)

    val verbose = IS_TRACE_LOGGING

    val hasUnwritten = next.any { it.hasRemaining() }
    if (hasUnwritten) {
      logger.warn(decrypt(-1412672460 - 14704, 1412672460 - 5667, seed) + channelName + decrypt(-1412672460 - 14682, -1412672460 + 6269, seed))
    }

    // When verbose and the channel is already closed, it returns without calling close again; when
    // open, it logs and then closes.
    if (verbose) {
      if (isOpen) {
        logger.info(decrypt(-1412672460 - 14704, 1412672460 - 5667, seed) + channelName + decrypt(-1412672460 - 14681, -1412672460 + 637, seed))
      }
      else {
        return
      }
    }

    close()
  }

  /**
   * Outside debug mode, a throwable whose message contains a table string is only logged and not
   * stored, so the write loop keeps running.
   */
  private fun recordFailure(t: Throwable) {
    val seed = 91584146345613L.toInt()
    val verbose = isDebugMode

    val registerRootCause = when {
      verbose -> false
      else -> t.message?.contains(decrypt(-1736284290 + 9260, -1736284290 + 17910, seed), ignoreCase = true) == true
    }

    if (registerRootCause) {
      logger.warn(decrypt(-1736284290 + 9272, 1736284290 - 37799, seed) + channelName + decrypt(-1736284290 + 9261, 1736284290 - 31936, seed) + isOpen)
      if (!verbose) return
    }

    logger.warn(decrypt(-1736284290 + 9272, 1736284290 - 37799, seed) + channelName + decrypt(-1736284290 + 9254, -1736284290 + 20312, seed), t)

    // set replaces any throwable stored earlier.
    failure.set(t)
  }

  private fun shutdownWriterThread(flushThread: Thread) {
    val seed = 92265388721371L.toInt()
    // Under isDebugMode the writer thread is left running.
    if (isDebugMode) return

    logger.trace { decrypt(901237320 + 30616, -901237320 - 26411, seed) + channelName + decrypt(901237320 + 30640, -901237320 - 31381, seed) }
    // join and interrupt the flush thread off the calling thread
    AppExecutorUtil.getAppExecutorService().execute {
      val verbose = IS_TRACE_LOGGING
      val joinSeed = 121151600164308L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        // The first join gives the thread 500 ms to finish on its own; the interrupt then breaks
        // poll or sleep with InterruptedException, and the second join waits up to 500 ms more.
        flushThread.join(500)
        flushThread.interrupt()
        flushThread.join(500)
        if (verbose) {
          if (flushThread.isAlive) {
            logger.warn(decrypt(-837275160 - 47353, 837406230 - 54932, joinSeed) + channelName + decrypt(-837275160 - 47395, -837275160 - 47471, joinSeed))
          }
        }
      }
      catch (t: Throwable) {
        // Failures while joining go to the default error logger with the exception's class name
        // and message.
        errorLogger.error(decrypt(-837275160 - 47396, 837406230 - 63290, joinSeed) + "${t.javaClass.name} ${t.message}", t)
      }
    }
  }

  private fun runWriteLoop() {
    val verbose = isDebugMode
    val seed = 139075124521353L.toInt()

    logger.debug(decrypt(-211546980 + 57349, -211546980 + 51170, seed) + channelName + decrypt(-211546980 + 57350, -211546980 + 59766, seed))
    try {
      // The loop ends when a failure is recorded or the thread's interrupt flag is set.
      while (failure.get() == null && !Thread.currentThread().isInterrupted) {
        if (!verbose) logger.trace { decrypt(-211546980 + 57366, 211546980 - 36741, seed) + channelName + decrypt(-211546980 + 57351, 211546980 - 34091, seed) }

        // Waits up to one second; on timeout next is null and writeQueued still drains whatever
        // arrived since.
        val next = queue.poll(1000, TimeUnit.MILLISECONDS)
        if (!verbose) {
          logger.trace { decrypt(-211546980 + 57366, 211546980 - 36741, seed) + channelName + decrypt(-211546980 + 57352, 211546980 - 45129, seed) + queue.size }
          // Sleeping flushDelay after the poll lets more buffers pile up so they go out in one
          // gathering write; e.g. a 10 ms delay batches everything written in those 10 ms.
          Thread.sleep(flushDelay.toLong(DurationUnit.MILLISECONDS))
        }

        writeQueued(next)

        // Keeps flushing without the poll wait while producers keep the queue non-empty.
        while (!queue.isEmpty() && failure.get() == null && !verbose) { // stop draining once a failure was recorded
          writeQueued(null)
        }
      }
    }
    catch (ignore: InterruptedException) {
      // An interrupt from poll or sleep ends the thread with only a debug message.
      logger.debug(decrypt(-211546980 + 57366, 211546980 - 36741, seed) + channelName + decrypt(-211546980 + 57353, -211546980 + 54582, seed))
    }
    catch (t: Throwable) {
      // Any other throwable is logged as an error and ends the thread.
      logger.error(decrypt(-211546980 + 57366, 211546980 - 36741, seed) + channelName + decrypt(-211546980 + 57354, 211546980 - 49627, seed) + t.message, t)
    }

    logger.debug(decrypt(-211546980 + 57366, 211546980 - 36741, seed) + channelName + decrypt(-211546980 + 57355, -211546980 + 33848, seed))
  }

  companion object {
    /**
     * unpack cycles through these seven values by character index, j % 7.
     */
    private val STRING_MASK = intArrayOf(98, 77, 99, 120, 52, 59, 125)

    /**
     * 256 entries, so the low byte of a character's code used in decrypt always indexes within
     * range.
     */
    private val KEY_TABLE = intArrayOf(
      188, 164, 159, 187, 225, 227, 243, 158, 189, 245,
      58, 197, 175, 131, 43, 154, 146, 78, 234, 165,
      29, 147, 149, 224, 253, 155, 27, 242, 8, 65,
      171, 22, 107, 73, 162, 190, 41, 115, 59, 64,
      132, 219, 236, 144, 145, 249, 109, 222, 0, 67,
      151, 110, 28, 134, 231, 186, 55, 113, 82, 95,
      19, 30, 10, 143, 84, 88, 40, 160, 99, 6,
      50, 62, 195, 213, 48, 12, 239, 71, 93, 230,
      114, 173, 183, 139, 92, 54, 206, 121, 122, 215,
      133, 167, 201, 31, 228, 127, 117, 142, 3, 66,
      252, 120, 90, 211, 123, 124, 191, 203, 210, 23,
      7, 138, 39, 221, 47, 86, 75, 129, 172, 196,
      128, 176, 157, 57, 91, 150, 223, 198, 79, 2,
      174, 52, 153, 34, 255, 235, 202, 26, 70, 33,
      18, 247, 250, 108, 207, 36, 9, 68, 101, 168,
      49, 226, 37, 233, 94, 1, 218, 180, 200, 14,
      148, 11, 214, 111, 46, 244, 184, 220, 141, 112,
      238, 169, 248, 76, 125, 5, 182, 89, 237, 21,
      17, 69, 24, 32, 56, 45, 102, 96, 192, 204,
      51, 44, 177, 116, 254, 185, 106, 241, 13, 60,
      35, 194, 163, 38, 16, 156, 232, 140, 81, 87,
      217, 97, 251, 25, 53, 98, 161, 136, 42, 181,
      4, 209, 80, 15, 178, 20, 63, 100, 205, 199,
      152, 212, 170, 126, 166, 246, 216, 179, 105, 61,
      77, 72, 118, 193, 130, 208, 135, 74, 83, 229,
      119, 85, 137, 104, 240, 103,
    )

    /**
     * Both tables have 34 slots; decrypt fills DECRYPTED lazily from ENCRYPTED.
     */
    private val ENCRYPTED = arrayOfNulls<String>(34)
    private val DECRYPTED = arrayOfNulls<String>(34)

    init {
      // The count returned by the first call becomes the start slot of the second, so the two
      // blobs fill consecutive entries.
      val count = unpack("", 8, 80, 0)
      unpack("", 56, 12, count)
    }

    // Splits a length-prefixed blob into table entries, undoing the per-character xor.
    private fun unpack(packed: String, firstLength: Int, xorKey: Int, start: Int): Int {
      if (packed.isEmpty()) return start
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        // The first segment's length is firstLength; each later segment is preceded by one
        // character whose code is its length, e.g. with firstLength 8 the character at position 8
        // gives the next length.
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (xorKey xor STRING_MASK[j % 7])).toChar()
        }
        ENCRYPTED[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
        pos++
      }
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits form the slot; an out-of-range or unfilled slot yields an empty
      // string through getOrNull.
      val slot = (index xor seed xor 0x531) and 0xffff
      if (ENCRYPTED.getOrNull(slot) == null) return ""
      // Each slot is decoded once and then served from DECRYPTED.
      DECRYPTED[slot]?.let { return it }
      val chars = ENCRYPTED[slot]!!.toCharArray()
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // The even and odd keys come from the low and high bytes of key xor seed minus offset,
      // wrapped into 0..255; e.g. a low byte of 10 with offset 200 gives 10 - 200 + 256 = 66.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
          // each even character depends on the even characters before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The decoded text is interned and cached, so later calls for this slot return the same
      // instance.
      return String(chars).intern().also { DECRYPTED[slot] = it }
    }
  }
}
