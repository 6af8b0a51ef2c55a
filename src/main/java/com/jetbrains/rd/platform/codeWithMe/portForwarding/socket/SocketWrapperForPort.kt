/*
 * Bridges each connection of one forwarded port to a local service listening on that port on the
 * loopback address. For every connection in the port's connection list, a daemon thread opens a
 * socket to the service. Bytes read from that socket go out on toServerSocket, and bytes arriving
 * on toDestinationSocket are written into the socket. Half-close signals from the peer become
 * shutdownOutput or shutdownInput calls, and the socket is closed once both halves are down. All
 * connections of one port share one single-thread scheduler, and traffic sizes feed two telemetry
 * counters.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.scheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * All work starts in init, so constructing an instance is what begins forwarding. Everything it
 * sets up is bound to the given lifetime or to a per-connection lifetime derived from it.
 */
internal class SocketWrapperForPort(private val lifetime: Lifetime, private val rdPort: RdForwardedPort) {

  companion object {
    // Encoded string table; entries are decoded lazily by decryptString
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Cache of decoded entries, indexed by slot. A slot stays null until decryptString first
     * decodes it, and later calls return the cached interned string.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(56)
    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Walks the encoded data in segments, XORs each character with xorKey combined with a mask
     * that cycles every seven positions, and stores the interned result in the next free slot. The
     * character right after a segment gives the next segment's length.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(56)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 8
      var position = -1
      var xorKey = 35
      var lastPart = false
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 87
            1 -> 94
            2 -> 38
            3 -> 38
            4 -> 97
            5 -> 51
            else -> 42
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        table[count++] = String(chars).intern()
        position += segmentLength
        // position now sits on the length character of the next segment. Running past the end of
        // the data ends the current block.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        // Only two blocks exist. The second uses its own key and first segment length, and
        // finishing it ends the loop.
        if (lastPart) break
        // switch over to the second encoded block
        data = ""
        dataLength = data.length
        segmentLength = 50
        position = -1
        xorKey = 60
        lastPart = true
      }
      return table
    }

    /**
     * Maps index, key and a fixed constant to a 16-bit slot, and decodes that slot's entry only on
     * a cache miss. Two running keys come from the low byte and the second byte of seed xor key,
     * each reduced by a shift looked up from the entry's first character and wrapped into 0..255.
     * For example, a low byte of 10 with a shift of 20 gives 246. Even positions use one key and
     * odd positions the other. After each character its key is rotated right by 3 within 8 bits
     * and XORed with the decoded character, so rotating 1 gives 32.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xffffb28b.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        // An empty table slot returns an empty string and leaves the cache untouched, so the next
        // call tries again.
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        val shift = substitution(chars[0].code and 0xff)
        val mixedSeed = seed xor key
        var evenKey = (mixedSeed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * Fixed byte-to-byte lookup used only for the shift in decryptString. Its argument is masked
     * to 0..255, so the else branch handles only 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 53
      1 -> 15
      2 -> 218
      3 -> 200
      4 -> 131
      5 -> 234
      6 -> 90
      7 -> 29
      8 -> 139
      9 -> 161
      10 -> 7
      11 -> 40
      12 -> 91
      13 -> 229
      14 -> 44
      15 -> 68
      16 -> 77
      17 -> 100
      18 -> 240
      19 -> 205
      20 -> 228
      21 -> 130
      22 -> 173
      23 -> 38
      24 -> 132
      25 -> 9
      26 -> 26
      27 -> 222
      28 -> 16
      29 -> 140
      30 -> 239
      31 -> 250
      32 -> 121
      33 -> 116
      34 -> 108
      35 -> 124
      36 -> 251
      37 -> 84
      38 -> 46
      39 -> 120
      40 -> 36
      41 -> 249
      42 -> 227
      43 -> 190
      44 -> 67
      45 -> 52
      46 -> 102
      47 -> 151
      48 -> 19
      49 -> 5
      50 -> 86
      51 -> 142
      52 -> 82
      53 -> 238
      54 -> 191
      55 -> 10
      56 -> 109
      57 -> 1
      58 -> 8
      59 -> 185
      60 -> 195
      61 -> 87
      62 -> 81
      63 -> 72
      64 -> 141
      65 -> 32
      66 -> 236
      67 -> 252
      68 -> 189
      69 -> 179
      70 -> 243
      71 -> 111
      72 -> 184
      73 -> 22
      74 -> 242
      75 -> 125
      76 -> 80
      77 -> 89
      78 -> 225
      79 -> 99
      80 -> 107
      81 -> 207
      82 -> 194
      83 -> 150
      84 -> 51
      85 -> 170
      86 -> 60
      87 -> 25
      88 -> 154
      89 -> 0
      90 -> 69
      91 -> 110
      92 -> 172
      93 -> 219
      94 -> 35
      95 -> 3
      96 -> 127
      97 -> 221
      98 -> 146
      99 -> 48
      100 -> 232
      101 -> 24
      102 -> 50
      103 -> 93
      104 -> 76
      105 -> 65
      106 -> 149
      107 -> 246
      108 -> 61
      109 -> 114
      110 -> 255
      111 -> 253
      112 -> 57
      113 -> 34
      114 -> 106
      115 -> 71
      116 -> 13
      117 -> 123
      118 -> 20
      119 -> 33
      120 -> 128
      121 -> 231
      122 -> 135
      123 -> 88
      124 -> 37
      125 -> 117
      126 -> 202
      127 -> 133
      128 -> 96
      129 -> 186
      130 -> 196
      131 -> 70
      132 -> 75
      133 -> 209
      134 -> 85
      135 -> 213
      136 -> 182
      137 -> 18
      138 -> 237
      139 -> 98
      140 -> 174
      141 -> 39
      142 -> 56
      143 -> 176
      144 -> 115
      145 -> 217
      146 -> 143
      147 -> 147
      148 -> 54
      149 -> 206
      150 -> 178
      151 -> 230
      152 -> 74
      153 -> 148
      154 -> 152
      155 -> 58
      156 -> 157
      157 -> 163
      158 -> 136
      159 -> 42
      160 -> 204
      161 -> 83
      162 -> 158
      163 -> 212
      164 -> 215
      165 -> 198
      166 -> 41
      167 -> 160
      168 -> 245
      169 -> 62
      170 -> 199
      171 -> 153
      172 -> 203
      173 -> 104
      174 -> 187
      175 -> 27
      176 -> 137
      177 -> 28
      178 -> 73
      179 -> 241
      180 -> 95
      181 -> 247
      182 -> 92
      183 -> 94
      184 -> 162
      185 -> 129
      186 -> 208
      187 -> 197
      188 -> 175
      189 -> 118
      190 -> 214
      191 -> 192
      192 -> 112
      193 -> 159
      194 -> 2
      195 -> 181
      196 -> 45
      197 -> 21
      198 -> 138
      199 -> 224
      200 -> 31
      201 -> 14
      202 -> 155
      203 -> 220
      204 -> 64
      205 -> 103
      206 -> 211
      207 -> 12
      208 -> 47
      209 -> 164
      210 -> 17
      211 -> 134
      212 -> 193
      213 -> 113
      214 -> 165
      215 -> 171
      216 -> 11
      217 -> 244
      218 -> 30
      219 -> 169
      220 -> 63
      221 -> 167
      222 -> 235
      223 -> 210
      224 -> 201
      225 -> 4
      226 -> 177
      227 -> 43
      228 -> 144
      229 -> 126
      230 -> 119
      231 -> 248
      232 -> 166
      233 -> 6
      234 -> 55
      235 -> 156
      236 -> 101
      237 -> 226
      238 -> 145
      239 -> 183
      240 -> 66
      241 -> 233
      242 -> 78
      243 -> 168
      244 -> 49
      245 -> 254
      246 -> 188
      247 -> 97
      248 -> 216
      249 -> 79
      250 -> 223
      251 -> 122
      252 -> 59
      253 -> 105
      254 -> 23
      else -> 180
    }
  }

  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Counts bytes read from the local socket and forwarded to the peer (see the read loop).
   */
  private val sentBytesCounter = meter.counterBuilder(decryptString(166852110 + 41424, 166852110 + 39661, 25103916934487L.toInt()))
    .setUnit(decryptString(166852110 + 41425, 166852110 + 41056, 25103916934487L.toInt())).build()
  /**
   * Counts bytes received from the peer on toDestinationSocket. It is incremented before the
   * socket write, so a write that then fails is still counted.
   */
  private val receivedBytesCounter = meter.counterBuilder(decryptString(166852110 + 41418, 166852110 + 41744, 25103916934487L.toInt()))
    .setUnit(decryptString(166852110 + 41419, 166852110 + 44186, 25103916934487L.toInt())).build()

  init {
    val stringKey = 25103916934487L.toInt()
    logger.info(decryptString(166852110 + 41420, 166852110 + 58164, stringKey) + rdPort.portNumber)

    // Logs every state change while debug logging is on. valueOrNull lets an unset state print as
    // null instead of throwing.
    rdPort.rdPortState.advise(lifetime) {
      if (logger.isDebugEnabled) {
        logger.debug(decryptString(1835635350 - 52537, 1835635350 - 63642, 15494406436852L.toInt()) + rdPort.rdPortState.valueOrNull?.readable())
      }
    }

    // One scheduler per port, ending with the port's lifetime. monitorConnection installs it on
    // each connection, so the RD signals of all the port's connections are handled on this one
    // thread.
    val scheduler = SingleThreadScheduler(lifetime, decryptString(166852110 + 41421, -166983180 + 65374, stringKey) + rdPort.portNumber)
    // Runs once per connection in the list. The per-connection lifetime it receives bounds that
    // connection's socket and subscriptions in monitorConnection.
    rdPort.connections.view(lifetime) { connectionLifetime: Lifetime, index: Int, rdConnection: RdConnection ->
      val viewKey = 41849830868875L.toInt()
      if (logger.isDebugEnabled) logger.debug(decryptString(330427470 + 18649, 330427470 + 6261, viewKey) + rdConnection.connectionId +
                                              decryptString(330427470 + 18650, -330427470 - 24900, viewKey) + rdConnection.clientInitiatedPortNumber)
      // monitorConnection blocks in its read loop, so it runs on its own thread and the view
      // callback returns at once. Marking the thread as a daemon keeps it from holding the JVM
      // open.
      thread(name = decryptString(330427470 + 18651, 330427470 + 16150, viewKey) + rdPort.portNumber +
                    decryptString(330427470 + 18632, -330427470 - 22700, viewKey) + rdConnection.connectionId, isDaemon = true) {
        logger.info(decryptString(-713545080 + 44226, -713545080 + 33861, 80883537634786L.toInt()) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, scheduler)
      }
      // Only logs. Closing the socket is handled by the termination hook registered in
      // monitorConnection.
      connectionLifetime.onTermination {
        if (logger.isDebugEnabled) logger.debug(decryptString(-1362996930 + 49645, 1362996930 - 48666, 116906077757828L.toInt()) + rdConnection.connectionId)
      }
    }
  }

  /**
   * Connects, wires the peer signals to the socket, fires ready, then blocks reading until end of
   * stream, an error, a timeout or lifetime end. On every exit after connecting, it fires both
   * destination shutdown signals.
   */
  private fun monitorConnection(lifetime: Lifetime, rdPort: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    val stringKey = 5365508991038L.toInt()
    val servicePort = rdPort.portNumber
    // Assigned before any advise or fire on this connection, so all of its signal traffic runs on
    // the shared port scheduler.
    rdConnection.scheduler = scheduler

    val connectionId = rdConnection.connectionId
    // If the connect fails, firing both shutdown signals tells the peer that both directions are
    // closed. The method then returns without firing ready.
    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), servicePort)
    }
    catch (e: IOException) {
      logger.warn(decryptString(-1094827710 + 6523, 1094827710 + 7893, stringKey) + servicePort +
                  decryptString(-1094827710 + 6522, 1094827710 + 6783, stringKey) + connectionId, e)
      rdConnection.destinationSocketInputShutdown.fire(Unit)
      rdConnection.destinationSocketOutputShutdown.fire(Unit)
      return
    }
    // Closes the socket when the connection lifetime ends. This also wakes a blocked read, which
    // then ends the loop through the SocketException branch.
    lifetime.onTermination(socket)

    if (logger.isDebugEnabled) logger.debug(decryptString(-1094827710 + 6525, 1094827710 + 12818, stringKey) + servicePort +
                                            decryptString(-1094827710 + 6524, 1094827710 + 6100, stringKey) + connectionId)

    // A value of zero or less leaves the socket's default timeout unchanged. A positive value
    // makes an idle read throw SocketTimeoutException, which ends the loop and the connection.
    val socketReadTimeout: Int = Registry.intValue(decryptString(-1094827710 + 6519, 1094827710 + 11169, stringKey))
    if (socketReadTimeout > 0) {
      socket.soTimeout = socketReadTimeout
    }

    // The signals are cross-mapped: when the peer reports its input is shut down, this side stops
    // writing to the service.
    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) { _: Unit ->
      shutdownSocketOutput(socket, servicePort, connectionId)
    }

    rdConnection.acceptedConnectionSocketOutputShutdown.advise(lifetime) { _: Unit ->
      shutdownSocketInput(socket, servicePort, connectionId)
    }

    // Writes run synchronously on the scheduler thread, in arrival order. A failed write is logged
    // at debug level only and reported to the peer as an output shutdown.
    rdConnection.toDestinationSocket.advise(lifetime) { debugTrafficInfo ->
      val trafficKey = 140311422423351L.toInt()
      try {
        receivedBytesCounter.add(debugTrafficInfo.bytes.size.toLong())
        if (logger.isTraceEnabled) logger.trace(decryptString(864144510 + 38666, 864144510 + 28632, trafficKey) + debugTrafficInfo.counter +
                                                decryptString(864144510 + 38667, 864144510 + 15329, trafficKey) + connectionId)
        socket.getOutputStream().write(debugTrafficInfo.bytes)
      }
      catch (e: IOException) {
        logger.debug(decryptString(864144510 + 38668, 864144510 + 13907, trafficKey) + servicePort +
                     decryptString(864144510 + 38676, -864144510 - 14822, trafficKey) + connectionId, e)
        rdConnection.destinationSocketOutputShutdown.fire(Unit)
      }
    }

    if (logger.isDebugEnabled) logger.debug(decryptString(-1094827710 + 6518, -1094827710 + 4674, stringKey) + rdConnection.clientInitiatedPortNumber +
                                            decryptString(-1094827710 + 6521, -1094827710 - 1201, stringKey) + rdPort.rdPortState.valueOrNull?.socketAddress?.port +
                                            decryptString(-1094827710 + 6520, 1094827710 - 9335, stringKey) + servicePort +
                                            decryptString(-1094827710 + 6499, -1094827710 - 9345, stringKey) + connectionId)
    // Fired only after every subscription above is in place, so traffic that follows ready already
    // has a handler.
    rdConnection.ready.fire(Unit)

    // Numbers each chunk forwarded on this connection, starting at 0. It goes up only after a
    // successful fire.
    var packetCounter = 0
    // 4 MiB read buffer
    val socketBuffer = ByteArray(4 * 1024 * 1024)
    while (lifetime.isAlive) {
      try {
        val byteCount = run {
          if (logger.isTraceEnabled) logger.trace(decryptString(-1094827710 + 6498, -1094827710 + 3058, stringKey) + connectionId)
          socket.getInputStream().read(socketBuffer)
        }
        // -1 means the service closed its output, which ends forwarding normally.
        if (byteCount == -1) {
          if (logger.isDebugEnabled) logger.debug(decryptString(-1094827710 + 6501, -1094827710 - 4496, stringKey) + connectionId)
          break
        }

        // A blocking read into a non-empty array returns at least one byte, so 0 is treated as an
        // error and ends the loop.
        if (byteCount == 0) {
          logger.error(decryptString(-1094827710 + 6500, -1094827710 - 2848, stringKey) + connectionId)
          break
        }

        // A short read sends a right-sized copy, so a 1500-byte read becomes a 1500-byte array. A
        // read that fills all 4194304 bytes sends socketBuffer itself.
        val buffer = if (byteCount < socketBuffer.size) socketBuffer.copyOf(byteCount) else socketBuffer
        sentBytesCounter.add(buffer.size.toLong())

        if (logger.isTraceEnabled) logger.trace(decryptString(-1094827710 + 6495, 1094827710 + 8772, stringKey) + packetCounter +
                                                decryptString(-1094827710 + 6494, -1094827710 - 5643, stringKey) + buffer.size +
                                                decryptString(-1094827710 + 6497, 1094827710 + 5621, stringKey) + connectionId)
        rdConnection.toServerSocket.fire(DebugTrafficInfo(packetCounter, buffer))
        packetCounter++
      }
      catch (e: SocketTimeoutException) {
        if (logger.isDebugEnabled) logger.debug(decryptString(-1094827710 + 6496, -1094827710 - 14008, stringKey) + socket.soTimeout +
                                                decryptString(-1094827710 + 6507, 1094827710 + 10347, stringKey) + connectionId)
        break
      }
      catch (e: SocketException) {
        logger.warn(decryptString(-1094827710 + 6509, -1094827710 - 2062, stringKey) + e::class.java +
                    decryptString(-1094827710 + 6508, -1094827710 + 6441, stringKey) + (e.message ?: decryptString(-1094827710 + 6506, -1094827710 + 1978, stringKey)) +
                    decryptString(-1094827710 + 6503, -1094827710 + 12039, stringKey) + connectionId)
        break
      }
      catch(e: IOException) {
        logger.warn(decryptString(-1094827710 + 6502, -1094827710 - 2594, stringKey) + connectionId, e)
        break
      }
      catch (e: Throwable) {
        logger.warn(decryptString(-1094827710 + 6505, -1094827710 - 7004, stringKey) + connectionId, e)
        break
      }
    }
    if (logger.isDebugEnabled) logger.debug(decryptString(-1094827710 + 6504, 1094827710 + 3805, stringKey) + connectionId +
                                            decryptString(-1094827710 + 6483, 1094827710 - 7653, stringKey) + lifetime.isAlive)

    // Fired whatever ended the loop, so the peer always sees both directions of this connection
    // closed.
    rdConnection.destinationSocketInputShutdown.fire(Unit)
    rdConnection.destinationSocketOutputShutdown.fire(Unit)
  }

  /**
   * Half-closes the socket's input and fully closes the socket if its output is already shut down.
   * Any exception is logged and swallowed, so the signal handler that calls this never throws.
   */
  private fun shutdownSocketInput(socket: Socket, servicePort: Int, connectionId: String) {
    val stringKey = 125315725478008L.toInt()
    try {
      if (logger.isDebugEnabled) logger.debug(decryptString(-1464707250 + 41845, -1464707250 + 25527, stringKey) + servicePort +
                                              decryptString(-1464707250 + 41871, 1464707250 - 18399, stringKey) + connectionId)
      socket.shutdownInput()
      if (socket.isOutputShutdown) {
        if (logger.isDebugEnabled) logger.debug(decryptString(-1464707250 + 41844, 1464707250 - 15750, stringKey) + servicePort +
                                                decryptString(-1464707250 + 41871, 1464707250 - 18399, stringKey) + connectionId)
        socket.close()
      }
    }
    catch (throwable: Throwable) {
      logger.warn(decryptString(-1464707250 + 41843, 1464707250 - 37350, stringKey) + servicePort +
                  decryptString(-1464707250 + 41871, 1464707250 - 18399, stringKey) + connectionId, throwable)
    }
  }

  /**
   * Mirror of shutdownSocketInput: shuts down the output and closes the socket once its input is
   * already down, with failures logged but not rethrown.
   */
  private fun shutdownSocketOutput(socket: Socket, servicePort: Int, connectionId: String) {
    val stringKey = 10805606859614L.toInt()
    try {
      if (logger.isDebugEnabled) logger.debug(decryptString(530833500 + 37282, 530833500 + 36350, stringKey) + servicePort +
                                              decryptString(530833500 + 37277, -530833500 - 33367, stringKey) + connectionId)
      socket.shutdownOutput()
      if (socket.isInputShutdown) {
        if (logger.isDebugEnabled) logger.debug(decryptString(530833500 + 37276, -530833500 - 18147, stringKey) + servicePort +
                                                decryptString(530833500 + 37279, -530833500 - 13231, stringKey) + connectionId)
        socket.close()
      }
    }
    catch (throwable: Throwable) {
      logger.warn(decryptString(530833500 + 37278, -530833500 - 9852, stringKey) + servicePort +
                  decryptString(530833500 + 37279, -530833500 - 13231, stringKey) + connectionId, throwable)
    }
  }
}
