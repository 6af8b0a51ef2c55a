/*
 * Wraps an already created SocketChannel as a Transport2 and reports its connection state through
 * `connected`. Construction checks that the channel is open, logs every state change and launches
 * connectLoop on Dispatchers.IO under the given lifetime. When that lifetime ends, the job is
 * cancelled and the channel is closed. connectLoop finishes the connect, waits for isConnected,
 * sets ConnectedState, polls until the socket drops and then sets DisconnectedState, or records a
 * FailedState on error. Log and message texts come from a companion string table that decodeString
 * decodes on first use and caches by index.
 */
package com.jetbrains.rd.platform.codeWithMe.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.async.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.connection.DisconnectedState
import com.jetbrains.rd.platform.codeWithMe.async.FailedState
import com.jetbrains.rd.platform.codeWithMe.async.SynchronizedProperty
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

/**
 * The channel must be open when passed in, and init enforces this; connectLoop completes a connect
 * that may still be pending.
 */
class SocketConnection internal constructor(lifetime: Lifetime, stringId: String, private val socketChannel: SocketChannel) :
  Transport2 {
  /**
   * The decoded prefix plus stringId begins every log line this connection writes, so each
   * connection's lines can be told apart.
   */
  override val name: String = decodeString(997573770 + 39914, 997573770 + 36372, 115782730749347L.toInt()) + stringId
  /**
   * Written only by connectLoop, as ConnectedState, DisconnectedState or a failure; init
   * subscribes to it to log each transition.
   */
  override val connected: SynchronizedProperty = SynchronizedProperty()
  /**
   * Exposes the same socket object, so I/O through byteChannel stops working once the termination
   * handler closes socketChannel.
   */
  override val byteChannel: ByteChannel = socketChannel

  private companion object {
    /**
     * stringTable holds chunk-decoded entries by slot; internedStrings caches decodeString's final
     * result for the same slot, and both have 24 slots.
     */
    private val stringTable: Array<String?>
    private val internedStrings: Array<String?>

    // Unpacks the encoded string table: each chunk is prefixed by its length, except the first one of a block
    init {
      // Capacity is fixed at 24, and count runs across both blocks, so more chunks than that would
      // overflow the array.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var blob = ""
      var chunkLength = 8
      var position = 0
      // Each pass decodes chunkLength characters, moves past them, then reads the next character's
      // code as the following length and skips it; the loop stops when position reaches the end of
      // the blob.
      while (blob.isNotEmpty()) {
        strings[count++] = decodeChunk(blob.substring(position, position + chunkLength), 113)
        position += chunkLength
        if (position >= blob.length) break
        chunkLength = blob[position].code
        position++
      }
      // The second block uses the same layout with a starting length of 7 and base 74, and its
      // entries follow the first block's in the shared array.
      blob = ""
      chunkLength = 7
      position = 0
      while (blob.isNotEmpty()) {
        strings[count++] = decodeChunk(blob.substring(position, position + chunkLength), 74)
        position += chunkLength
        if (position >= blob.length) break
        chunkLength = blob[position].code
        position++
      }
      stringTable = strings
      // Empty at start; decodeString fills one slot per index the first time that index is
      // requested.
      internedStrings = arrayOfNulls(24)
    }

    /**
     * XORs each character with base xor a key that cycles through seven values by index mod 7, so
     * index 8 reuses index 1's key. The do-while reads cs[0] before any size check, so the chunk
     * must be non-empty. The result is interned.
     */
    private fun decodeChunk(chunk: String, base: Int): String {
      val cs = chunk.toCharArray()
      var index = 0
      do {
        val key =
          when (index % 7) {
            0 -> 117
            1 -> 33
            2 -> 12
            3 -> 1
            4 -> 38
            5 -> 110
            else -> 62
          }
        cs[index] = (cs[index].code xor (base xor key)).toChar()
        index++
      } while (index < cs.size)
      return String(cs).intern()
    }

    /**
     * The slot index is the low 16 bits of i xor i2 xor a constant; a missing or null slot returns
     * an empty string without caching. The cache is keyed only by that index, so a later call
     * reaching the same slot with a different i1 gets the first cached result back.
     */
    private fun decodeString(i: Int, i1: Int, i2: Int): String {
      val i3 = (i xor i2 xor 0xfffff5d4.toInt()) and 0xffff
      if (stringTable.getOrNull(i3) == null) return ""
      if (internedStrings[i3] == null) {
        val cs = stringTable[i3]!!.toCharArray()
        // The low byte of the entry's first character picks a seed from this 256-way table; the
        // seed is then subtracted from both running keys below.
        val i5 =
          when (cs[0].code and 0xff) {
            0 -> 55
            1 -> 172
            2 -> 124
            3 -> 179
            4 -> 0
            5 -> 225
            6 -> 28
            7 -> 224
            8 -> 51
            9 -> 255
            10 -> 105
            11 -> 214
            12 -> 61
            13 -> 102
            14 -> 230
            15 -> 216
            16 -> 2
            17 -> 103
            18 -> 111
            19 -> 77
            20 -> 249
            21 -> 207
            22 -> 39
            23 -> 218
            24 -> 185
            25 -> 145
            26 -> 254
            27 -> 96
            28 -> 183
            29 -> 231
            30 -> 1
            31 -> 106
            32 -> 93
            33 -> 252
            34 -> 59
            35 -> 114
            36 -> 202
            37 -> 101
            38 -> 120
            39 -> 186
            40 -> 229
            41 -> 235
            42 -> 130
            43 -> 248
            44 -> 37
            45 -> 208
            46 -> 20
            47 -> 43
            48 -> 167
            49 -> 127
            50 -> 47
            51 -> 80
            52 -> 36
            53 -> 7
            54 -> 99
            55 -> 143
            56 -> 223
            57 -> 86
            58 -> 253
            59 -> 237
            60 -> 32
            61 -> 144
            62 -> 88
            63 -> 119
            64 -> 8
            65 -> 11
            66 -> 42
            67 -> 241
            68 -> 147
            69 -> 27
            70 -> 117
            71 -> 153
            72 -> 232
            73 -> 82
            74 -> 170
            75 -> 50
            76 -> 22
            77 -> 136
            78 -> 195
            79 -> 217
            80 -> 180
            81 -> 53
            82 -> 58
            83 -> 19
            84 -> 132
            85 -> 182
            86 -> 56
            87 -> 150
            88 -> 14
            89 -> 129
            90 -> 104
            91 -> 211
            92 -> 38
            93 -> 109
            94 -> 206
            95 -> 244
            96 -> 115
            97 -> 221
            98 -> 31
            99 -> 177
            100 -> 192
            101 -> 134
            102 -> 190
            103 -> 233
            104 -> 10
            105 -> 94
            106 -> 160
            107 -> 250
            108 -> 168
            109 -> 175
            110 -> 100
            111 -> 30
            112 -> 228
            113 -> 169
            114 -> 3
            115 -> 125
            116 -> 87
            117 -> 238
            118 -> 142
            119 -> 52
            120 -> 197
            121 -> 220
            122 -> 72
            123 -> 64
            124 -> 98
            125 -> 16
            126 -> 89
            127 -> 12
            128 -> 239
            129 -> 203
            130 -> 209
            131 -> 141
            132 -> 62
            133 -> 65
            134 -> 151
            135 -> 95
            136 -> 71
            137 -> 45
            138 -> 146
            139 -> 205
            140 -> 200
            141 -> 13
            142 -> 34
            143 -> 210
            144 -> 79
            145 -> 139
            146 -> 46
            147 -> 116
            148 -> 49
            149 -> 222
            150 -> 152
            151 -> 243
            152 -> 196
            153 -> 226
            154 -> 148
            155 -> 110
            156 -> 176
            157 -> 57
            158 -> 245
            159 -> 112
            160 -> 48
            161 -> 92
            162 -> 90
            163 -> 4
            164 -> 191
            165 -> 187
            166 -> 40
            167 -> 240
            168 -> 26
            169 -> 108
            170 -> 5
            171 -> 6
            172 -> 236
            173 -> 162
            174 -> 165
            175 -> 212
            176 -> 189
            177 -> 74
            178 -> 157
            179 -> 35
            180 -> 137
            181 -> 163
            182 -> 246
            183 -> 75
            184 -> 133
            185 -> 166
            186 -> 76
            187 -> 155
            188 -> 68
            189 -> 171
            190 -> 198
            191 -> 118
            192 -> 9
            193 -> 201
            194 -> 60
            195 -> 73
            196 -> 78
            197 -> 234
            198 -> 128
            199 -> 70
            200 -> 181
            201 -> 227
            202 -> 21
            203 -> 18
            204 -> 173
            205 -> 204
            206 -> 33
            207 -> 149
            208 -> 122
            209 -> 63
            210 -> 219
            211 -> 44
            212 -> 54
            213 -> 161
            214 -> 83
            215 -> 126
            216 -> 15
            217 -> 159
            218 -> 131
            219 -> 29
            220 -> 91
            221 -> 215
            222 -> 247
            223 -> 184
            224 -> 85
            225 -> 107
            226 -> 251
            227 -> 138
            228 -> 194
            229 -> 23
            230 -> 121
            231 -> 97
            232 -> 158
            233 -> 67
            234 -> 123
            235 -> 81
            236 -> 66
            237 -> 242
            238 -> 213
            239 -> 164
            240 -> 41
            241 -> 140
            242 -> 178
            243 -> 17
            244 -> 199
            245 -> 174
            246 -> 156
            247 -> 69
            248 -> 84
            249 -> 154
            250 -> 113
            251 -> 25
            252 -> 193
            253 -> 188
            254 -> 24
            else -> 135
          }
        // Two byte keys come from the low and high bytes of i1 xor i2 minus the seed, wrapped into
        // 0..255; for example, a low byte of 10 with seed 55 gives -45, plus 256 = 211.
        var i7 = ((i1 xor i2) and 0xff) - i5
        if (i7 < 0x0) i7 += 0x100
        var i8 = (((i1 xor i2) and 0xffff) ushr 0x8) - i5
        if (i8 < 0x0) i8 += 0x100
        // Even indices use the first key and odd ones the second, and each key then folds in the
        // character just decoded, so characters must be processed in order from the start.
        for (i9 in cs.indices) {
          if (i9 and 0x1 == 0) {
            cs[i9] = (cs[i9].code xor i7).toChar()
            // Shifting left 5 and right 3 forms an 8-bit rotation only once the next line masks to
            // 0xff, which also drops the bits pushed above the low byte.
            i7 = (i7 shl 0x5 or (i7 ushr 0x3))
            i7 = (i7 xor cs[i9].code) and 0xff
          }
          else {
            cs[i9] = (cs[i9].code xor i8).toChar()
            i8 = (i8 shl 0x5 or (i8 ushr 0x3))
            i8 = (i8 xor cs[i9].code) and 0xff
          }
        }
        // Interned and stored so that repeated lookups of this slot skip decoding.
        internedStrings[i3] = String(cs).intern()
      }
      return internedStrings[i3]!!
    }
  }

  init {
    // Throws IllegalArgumentException for an already closed channel, with a message built from
    // name and this class's simple name.
    require(socketChannel.isOpen) {
      "$name${decodeString(997573770 + 39913, -997573770 - 21974, 115782730749347L.toInt())}${javaClass.simpleName}" +
      decodeString(997573770 + 39912, -997573770 - 25554, 115782730749347L.toInt())
    }
    // Logs every transition at info level with both the previous and the new value, for as long as
    // the lifetime lasts.
    connected.adviseWithPrev(lifetime) { prev, current ->
      LOG.info(describeStateChange(prev.asNullable, current))
    }
    // The lambda runs when the lifetime terminates: it cancels the connectLoop job, then closes
    // the socket so that the polling loops see the channel go away.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(997573770 + 39911, -997573770 - 40793, 115782730749347L.toInt()),
      ConnectionTimeouts.softCancellationTimeout.value,
      { job ->
        job.cancel()
        // Closes only a channel that is still open. Cancellation exceptions are rethrown so
        // termination is not swallowed, while any other close error is only logged.
        if (socketChannel.isOpen) {
          try {
            socketChannel.close()
          }
          catch (e: ProcessCanceledException) {
            throw e
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (e: Throwable) {
            LOG.warn(null, e)
          }
        }
      },
      Dispatchers.IO
    ) {
      connectLoop()
    }
  }

  private suspend fun connectLoop() {
    // One key shared by every decodeString call in this method.
    val stringKey = 82067496344391L.toInt()
    // Polls every 10 ms while the connect is pending and every 50 ms once connected.
    val connectPollingInterval = 10.milliseconds
    val connectedPollingInterval = 50.milliseconds
    try {
      LOG.debug { name + decodeString(738710520 + 39580, 738710520 + 42611, stringKey) }
      try {
        LOG.trace { name + decodeString(738710520 + 39587, -738710520 - 14567, stringKey) }
        // runInterruptible lets cancellation interrupt a blocking finishConnect; any Throwable
        // here records a FailedState and returns without rethrowing.
        runInterruptible { socketChannel.finishConnect() }
      }
      catch (e: Throwable) {
        LOG.warn(name + decodeString(738710520 + 39586, -738710520 - 17117, stringKey), e)
        connected.setFailure(FailedState(e))
        return
      }
      LOG.trace { name + decodeString(738710520 + 39585, 738710520 + 17595, stringKey) }

      // Covers a finishConnect that returned before the connection completed, and waits until the
      // socket is connected or has been closed.
      while (!socketChannel.isConnected && socketChannel.isOpen) {
        delay(connectPollingInterval)
      }
      // A channel closed before it connected ends as a failure carrying an IOException instead of
      // ever reporting ConnectedState.
      if (!socketChannel.isOpen) {
        LOG.trace { name + decodeString(738710520 + 39584, 738710520 + 13434, stringKey) }
        connected.setFailure(FailedState(IOException(decodeString(738710520 + 39591, -738710520 - 13989, stringKey))))
        return
      }

      LOG.debug { name + decodeString(738710520 + 39590, 738710520 + 30834, stringKey) }
      // Set only after isConnected is true, so observers never see ConnectedState for a socket
      // still connecting.
      connected.set(ConnectedState)
      LOG.debug { name + decodeString(738710520 + 39589, -738710520 - 14619, stringKey) }

      // Polls until the peer disconnects; the state turns to disconnected on any exit
      try {
        // The loop exits once isConnected turns false; delay is where cancellation reaches this
        // loop.
        while (socketChannel.isConnected) {
          delay(connectedPollingInterval)
        }
      }
      catch (e: Throwable) {
        LOG.debug { name + decodeString(738710520 + 39563, -738710520 - 14005, stringKey) }
        // Marks the connection disconnected before rethrowing, so a cancelled or failed wait still
        // leaves the state up to date; the outer handlers then log the exception.
        connected.set(DisconnectedState)
        throw e
      }
      LOG.debug { name + decodeString(738710520 + 39588, -738710520 - 40257, stringKey) }
      // Normal end of the connection: the socket stopped reporting connected while the job was
      // still running.
      connected.set(DisconnectedState)
      LOG.debug { name + decodeString(738710520 + 39562, 738710520 + 38878, stringKey) }
    }
    catch (e: CancellationException) {
      // Cancellation is logged and rethrown unchanged, and the state is not touched here, since
      // the inner handler already set it if the connection had been established.
      LOG.debug { name + decodeString(738710520 + 39561, 738710520 + 37190, stringKey) }
      throw e
    }
    catch (e: Throwable) {
      // Any other error is logged with its message and stored as FailedState without rethrowing,
      // so the launched job itself completes normally.
      LOG.warn(name + decodeString(738710520 + 39560, 738710520 + 19609, stringKey) + e.message, e)
      connected.setFailure(FailedState(e))
    }
  }
}
