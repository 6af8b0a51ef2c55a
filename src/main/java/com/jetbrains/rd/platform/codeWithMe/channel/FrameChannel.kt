/*
 * Sends and receives length-prefixed frames over a ByteChannel, where each frame is written as a
 * 4-byte body length followed by the encoded body. Outgoing frames go through send, which builds
 * the message in a per-thread buffer when it fits and writes all of it at once. Incoming frames
 * are either pulled one at a time with receive, or pushed to frames subscribers by a daemon thread
 * that start launches; receive refuses to run while that thread is set. Termination of the
 * constructor lifetime stops the reader, and the read loop closes the channel when it ends. Log
 * texts come from a lazily decoded, cached string table in the companion.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.socket.ChannelLike
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteBuffer.allocate
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.atomic.AtomicReference
import tlschannel.NeedsReadException

/* The layout of a frame in the byte stream:
 * | header (4 bytes, body length) | data (payload) |
 */
class FrameChannel(lifetime: Lifetime, private val label: String, private val channel: ByteChannel) :
    FrameTransport, ChannelLike {
    /**
     * Prefix for every log line of this instance: a decrypt result followed by label.
     */
    override val name = "${decrypt(2037801576, 2037805987, 140409033037379L.toInt())}$label"

    /**
     * Push-mode delivery: readLoop fires each decoded frame here on the reader thread, so a slow
     * handler delays reading of the next frame.
     */
    private val frames = Signal<Frame>()
    /**
     * Receives only failures that readLoop classifies as unexpected; interrupts, closed channels
     * and NeedsReadException are logged but never fired.
     */
    private val errors = Signal<Throwable>()

    /**
     * Holds the started reader thread; null means no push reader is running, which is the
     * precondition for receive.
     */
    private val readerThread = AtomicReference<Thread>()

    init {
        // Ending the lifetime only stops the reader thread here; the channel itself is closed by
        // readLoop when its loop exits.
        lifetime.onTermination { closeOnTermination(this) }
    }

    override fun send(frame: Frame) {
        val seed = 89661793055869L.toInt()
        val data = frame.buffer
        // Rewinding sends the whole frame buffer whatever its position was, and put below advances
        // it again, leaving the frame buffer consumed.
        data.rewind()
        val size = data.remaining()
        val messageSize = HEADER_SIZE + size
        logger.trace { "$name${decrypt(-55787440, -55794171, seed)}$size${decrypt(-55787437, 55801835, seed)}" }
        // The total message size picks the buffer: a 100-byte body needs 104 bytes and reuses a
        // slice of this thread's 64 KiB buffer, while a 70000-byte body needs 70004 > 65536 and
        // gets a fresh allocation.
        val buffer = if (messageSize <= BUFFER_SIZE) {
            payloadBuffers.get().slice().apply {
                limit(messageSize)
            }
        }
        else {
            allocate(messageSize)
        }
        // ByteBuffer defaults to big-endian, so the length header is written in network byte
        // order, matching buffer.int in readFrame.
        buffer.putInt(size)
        buffer.put(data)
        buffer.rewind()
        // On a closed channel the frame is dropped with only a trace message; a failed write
        // throws IllegalStateException.
        if (!channel.isOpen) {
            logger.trace { "$name${decrypt(-55787438, -55801851, seed)}" }
        } else {
            val messageSent = writeAll(channel, buffer)
            check(messageSent) {
                "$name${decrypt(-55787427, -55791072, seed)}"
            }
        }
    }

    override fun adviseFrames(lifetime: Lifetime, handler: (Frame) -> Unit) {
        frames.advise(lifetime, handler)
    }


    override fun adviseErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
        errors.advise(lifetime, handler)
    }

    override fun start() {
        val seed = 104195648367232L.toInt()
        logger.trace { "$name${decrypt(258236068, 258216162, seed)}" }
        check(channel.isOpen) {
            "$name${decrypt(258236069, 258218787, seed)}$channel${decrypt(258236070, 258232734, seed)}"
        }
        // Push mode: readLoop runs on a daemon thread, so it does not keep the JVM alive.
        val thread = Thread(::readLoop)
        thread.name = decrypt(258236071, -258218713, seed) + label
        thread.isDaemon = true
        thread.start()
        // The thread is started before being recorded, and a second call to start throws
        // IllegalStateException.
        val oldThread = readerThread.getAndSet(thread)
        check(oldThread == null) { "$name${decrypt(258236088, -258240711, seed)}" }
    }

    override suspend fun receive(): Frame? {
        // Pull mode may not be mixed with push mode: after start, this throws
        // IllegalArgumentException.
        require(readerThread.get() == null) { decrypt(733834518, -733826730, 21555707025711L.toInt()) }
        return withContext(Dispatchers.IO) {
            readFrame()
        }
    }

    /**
     * Returns null on a closed channel or a short header read; throws IllegalStateException on an
     * out-of-range length or a short body read.
     */
    private fun readFrame(): Frame? {
        val seed = 139720897774643L.toInt()
        if (!channel.isOpen) {
            logger.warn("$name${decrypt(-1316671479, -1316658240, seed)}")
            return null
        }
        // One 64 KiB per-thread buffer holds the header and then, for small bodies, the body
        // itself, starting again at offset 0.
        val buffer = headerBuffers.get()
        buffer.rewind()
        val header = buffer.slice().apply {
            limit(HEADER_SIZE)
        }
        val readAll = readAll(channel, header)
        if (!readAll) {
            logger.warn("$name${decrypt(-1316671480, -1316669256, seed)}")
            return null
        }

        buffer.rewind()
        val bodyLength = buffer.int
        // Accepted body lengths run from 0 to 300,000,000 bytes inclusive.
        check(bodyLength >= 0) { "$name${decrypt(-1316671473, -1316651625, seed)}$bodyLength" }
        check(bodyLength <= MAX_BODY_LENGTH) { "$name${decrypt(-1316671474, 1316653565, seed)}$bodyLength${decrypt(-1316671475, -1316653307, seed)}" }

        // Bodies up to 65536 bytes overwrite the header area of the shared buffer; larger ones get
        // a fresh buffer of exactly bodyLength.
        val source = if (bodyLength <= BUFFER_SIZE) {
            buffer.rewind()
            buffer
        }
        else {
            allocate(bodyLength)
        }
        val body = source.slice()
        body.limit(bodyLength)

        val readAllBody = readAll(channel, body)
        check(readAllBody) { "$name${decrypt(-1316671485, -1316664228, seed)}$bodyLength" }
        source.rewind()

        // For small bodies, the slice passed to decode is backed by this thread's buffer, whose
        // bytes the next readFrame on the same thread overwrites.
        val bodyBuffer = source.slice()
        bodyBuffer.limit(bodyLength)
        logger.trace { "$name${decrypt(-1316671486, -1316679320, seed)}$bodyLength" }
        return FrameCodec.decode(bodyBuffer)
    }

    private fun stopReader() {
        logger.info("$name${decrypt(-1895960957, 1895960926, 101689541663409L.toInt())}")
        // Clearing the reference first makes a repeated call a no-op and lets receive be used
        // again afterwards.
        val thread = readerThread.getAndSet(null)
        if (thread != null) ThreadUtil.gracefullyJoinThread(thread)
    }

    /**
     * Reads until the channel closes or readFrame returns null, then always attempts to close the
     * channel, ignoring failures from close.
     */
    private fun readLoop() {
        val seed = 130883876198856L.toInt()
        try {
            logger.info("$name${decrypt(957181436, 957164464, seed)}")
            while (channel.isOpen) {
                val frame = readFrame()
                if (frame == null) {
                    logger.info("$name${decrypt(957181437, 957176752, seed)}")
                    break
                }
                frames.fire(frame)
            }
            logger.info("$name${decrypt(957181438, 957178459, seed)}${channel.hashCode()}${decrypt(957181439, -957154527, seed)}${channel.isOpen}")
            Thread.sleep(500L)
        }
        catch (ex: ClosedByInterruptException) {
            logger.info("$name${decrypt(957181376, 957176894, seed)}")
        }
        catch (ex: InterruptedException) {
            logger.info("$name${decrypt(957181377, -957171067, seed)}")
        }
        catch (ex: ClosedChannelException) {
            logger.info("$name${decrypt(957181378, -957177345, seed)}")
        }
        catch (ex: NeedsReadException) {
            logger.info("$name${decrypt(957181379, 957179137, seed)}")
        }
        catch (ex: Throwable) {
            logger.info("$name${decrypt(957181380, 957158742, seed)}${ex.message}")
            // A null message makes the comparison false, so such exceptions are logged but neither
            // reported as errors nor fired.
            val isUnexpected = ex.message?.contains(decrypt(957181381, -957159373, seed)) == false
            if (isUnexpected) {
                // IOExceptions that count as unexpected are logged only at info level; any other
                // type is also logged as an error with its stack trace.
                if (ex !is IOException) {
                    logger.error("$name${decrypt(957181382, -957176684, seed)}${ex.message}", ex)
                }
                logger.info("$name${decrypt(957181383, -957183411, seed)}${ex.message}")
                errors.fire(ex)
            }
        }
        try {
            logger.info("$name${decrypt(957181384, 957155696, seed)}${channel.hashCode()}${decrypt(957181385, 957159471, seed)}${channel.isOpen}${decrypt(957181386, 957179405, seed)}${channel.hashCode()}")
            channel.close()
        }
        catch (ex: Throwable) {
            // failures while closing are ignored
        }
    }

    companion object {
        /**
         * The length prefix is one Int, 4 bytes.
         */
        private const val HEADER_SIZE = Int.SIZE_BYTES

        /**
         * 65536 bytes; messages and bodies up to this size use the per-thread buffers instead of
         * new allocations.
         */
        private const val BUFFER_SIZE = 64 * 1024
        private const val MAX_BODY_LENGTH = 300000000

        // Masks applied per character position when the string table is unpacked
        private val PART_MASKS = intArrayOf(61, 113, 119, 78, 37, 98, 89)

        // Start offset of the key, chosen by the first character of a stored string
        private val CHAR_SHIFTS = intArrayOf(
            102, 151, 191, 117, 154, 130, 53, 194, 57, 35,
            220, 41, 83, 187, 90, 43, 200, 123, 224, 109,
            185, 103, 37, 179, 196, 93, 193, 189, 247, 50,
            243, 242, 6, 144, 18, 241, 160, 135, 237, 28,
            205, 89, 198, 195, 132, 226, 24, 104, 173, 240,
            2, 7, 165, 55, 149, 21, 254, 67, 34, 249,
            80, 72, 128, 212, 14, 42, 217, 158, 207, 124,
            74, 120, 84, 1, 203, 202, 136, 101, 100, 219,
            244, 140, 107, 131, 221, 58, 44, 216, 250, 162,
            15, 86, 156, 33, 95, 31, 8, 98, 60, 59,
            61, 88, 52, 121, 115, 218, 29, 16, 94, 152,
            79, 20, 155, 236, 22, 253, 40, 56, 142, 251,
            153, 85, 164, 27, 201, 192, 169, 63, 78, 188,
            39, 45, 234, 77, 145, 138, 182, 10, 9, 113,
            5, 147, 199, 49, 161, 119, 184, 96, 32, 126,
            47, 62, 252, 190, 233, 106, 231, 211, 183, 172,
            19, 204, 30, 12, 66, 69, 127, 246, 143, 245,
            174, 177, 76, 114, 108, 99, 141, 4, 92, 134,
            110, 111, 73, 26, 238, 133, 215, 186, 82, 125,
            180, 228, 178, 176, 223, 175, 148, 235, 166, 229,
            163, 54, 206, 225, 210, 68, 129, 239, 48, 71,
            118, 146, 75, 157, 255, 17, 232, 139, 168, 0,
            11, 46, 112, 38, 208, 116, 227, 36, 13, 170,
            25, 64, 197, 222, 213, 171, 167, 23, 97, 150,
            230, 214, 81, 137, 3, 87, 70, 209, 159, 51,
            181, 91, 65, 105, 122, 248
        )

        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * Cache of decoded strings, indexed by the same slot as encryptedStrings.
         */
        private val decryptedStrings = arrayOfNulls<String>(43)

        private fun newHeaderBuffer(): ByteBuffer {
            return allocate(BUFFER_SIZE)
        }

        private fun newPayloadBuffer(): ByteBuffer {
            return allocate(BUFFER_SIZE)
        }

        /**
         * Separate thread-locals keep a thread's send buffer apart from its read buffer, so a
         * thread that both sends and reads does not overwrite one with the other.
         */
        private val headerBuffers = ThreadLocal.withInitial(::newHeaderBuffer)
        private val payloadBuffers = ThreadLocal.withInitial(::newPayloadBuffer)

        /**
         * Called from the lifetime termination set up in init.
         */
        private fun closeOnTermination(frameChannel: FrameChannel) {
            logger.info("${frameChannel.name}${decrypt(1793576210, 1793582687, 66905206962465L.toInt())}")
            frameChannel.stopReader()
        }

        /**
         * Fills up to 43 slots from two packed sources; the second call starts at the count
         * returned by the first.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(43)
            val count = unpackParts("", 8, 16, strings, 0)
            unpackParts("", 10, 53, strings, count)
            return strings
        }

        // Splits length-prefixed parts out of data and unmasks each of them with the given key
        private fun unpackParts(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            // Each part after the first is preceded by one character whose code is its length;
            // position++ steps over that character.
            if (data.isEmpty()) return start
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = data.substring(position, position + length).toCharArray()
                var index = 0
                do {
                    // The mask cycles every 7 characters, so index 9 uses PART_MASKS[2] combined
                    // with key.
                    chars[index] = (chars[index].code xor (key xor PART_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                into[count++] = String(chars).intern()
                position += length
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
            }
        }

        // Decodes a stored string once and caches the result
        private fun decrypt(index: Int, key: Int, seed: Int): String {
            // Only the low 16 bits of index xor seed xor the constant pick the slot; a slot
            // outside the table or with no stored string yields an empty result.
            val slot = (index xor seed xor 0xfffff428.toInt()) and 0xffff
            if (encryptedStrings.getOrNull(slot) == null) return ""
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first stored character selects the starting shift through its low byte.
                val shift = CHAR_SHIFTS[chars[0].code and 0xff]
                val mixed = key xor seed
                // Both starting keys wrap into 0..255: a low byte of 10 with shift 30 gives -20,
                // which becomes 236.
                var even = (mixed and 0xff) - shift
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // Each key is rotated right by 3 within 8 bits and then mixed with the
                        // char just decoded: an even key of 0x10 becomes 0x02 xor that char.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Decoding happens once per slot; later calls with the same slot return the cached
                // string.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
