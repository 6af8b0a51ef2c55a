/*
 * Discovers this socket's public address as seen by STUN servers, by sending STUN Binding Requests
 * and reading the MAPPED-ADDRESS of the responses. getStunnedAddress starts one
 * maintainStunServerConnection per server under a nested lifetime and takes whichever address
 * arrives first, or null on timeout. Each connection runs a daemon thread that resends the request
 * every pingDelay, while addStunPacketsHandler parses replies arriving from that server on the
 * same socket. Log text comes from decrypt, which looks up packed entries built once by
 * unpackStrings and caches each decoded result.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ClockAccess
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

object StunConnector {
  // Log messages are kept encoded and decoded on first use.
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Lazily filled cache of decoded strings, indexed like encryptedStrings; decrypt writes an entry
   * the first time that index is asked for.
   */
  private val decryptedStrings = arrayOfNulls<String>(36)

  private val logger = Logger.getInstance(javaClass)

  /**
   * Returns a future completed with the first mapped address reported by the server; later
   * responses cannot change it. The future is never completed if the server never answers or the
   * thread fails. The sending thread runs until the lifetime terminates or the thread is
   * interrupted.
   */
  fun maintainStunServerConnection(lifetime: Lifetime,
                                   socket: IDatagramSocketWrapper,
                                   stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    val stringKey = 109802689145003L
    val result = CompletableFuture<InetSocketAddress>()

    // The thread name is the decoded prefix plus the socket's local address; it is reused as the
    // prefix of this thread's log lines.
    val threadName = decrypt(-1850223895, -1850222696, stringKey.toInt()) + socket.localAddress
    val sendingThread = thread(isDaemon = true, name = threadName) {
      val threadKey = 128234702158437L
      try {
        logger.info(decrypt(136396841, -136391506, threadKey.toInt()) + stunTurnUrl)

        // DNS resolution happens inside the thread, so the caller is not blocked; a resolution
        // failure lands in the Throwable branch and ends the thread.
        val stunServer = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // The lifetime may already be over by the time the thread starts, because onTermination is
        // registered only after the thread is launched.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decrypt(136396840, 136402156, threadKey.toInt()))
          return@thread
        }

        // The response handler is subscribed before the first request is sent, so an early reply
        // cannot be missed.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { inetAddress ->
          result.complete(inetAddress)
        }

        // One Binding Request with a ChangeRequest attribute is serialized once, and the same
        // bytes are reused for every send.
        val bindingRequest = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest)
        bindingRequest.addMessageAttribute(ChangeRequest())
        val message = bindingRequest.bytes

        // Requests keep being sent after the result is known, so the handler keeps receiving
        // responses for as long as the lifetime lives.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decrypt(136396847, -136390644, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decrypt(136396846, -136388177, threadKey.toInt()) + socket.localAddress +
                         decrypt(136396845, -136402163, threadKey.toInt()) + stunServer)
          }
          // A failed send is only logged; the loop carries on and retries after the next delay.
          runCatching {
            socket.send(message!!, stunServer)
          }.onFailure {
            logger.debug(decrypt(136396844, -136392335, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decrypt(136396851, -136382270, threadKey.toInt()) + socket.localAddress +
                         decrypt(136396850, -136394944, threadKey.toInt()) + stunServer +
                         decrypt(136396849, -136411582, threadKey.toInt()) + it.message, it)
          }
          // With the default pingDelay of one second, a server is probed about once per second; an
          // interrupt during the sleep ends the loop through the InterruptedException branch.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (ignored: InterruptedException) {
        // An interrupt is an expected way to stop, so it is only traced.
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decrypt(136396848, 136382364, threadKey.toInt()))
        }
      }
      catch (ex: Throwable) {
        // Any other failure, such as host resolution, ends the thread without completing result.
        logger.error(threadName + decrypt(136396855, -136383465, threadKey.toInt()) + ex.message, ex)
      }
    }
    // Ties the thread to the lifetime: when the lifetime terminates,
    // ThreadUtil.gracefullyJoinThread is given the sending thread.
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(sendingThread) }
    return result
  }

  /**
   * Queries all servers in parallel over one socket and returns the first mapped address, or null
   * if none arrives within timeout. The default timeout is four seconds. Every probe is stopped
   * before returning.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime,
                                servers: List<StunTurnUrl>,
                                socket: IDatagramSocketWrapper,
                                timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val stringKey = 15151421331368L

    // the current time is read through a reflectively resolved accessor
    val startClockArguments = ClockAccess.invocationArguments()
    // The start time is read once here; each completion callback reads the clock again to log the
    // elapsed time since this point.
    val startClockMethod = ClockAccess.resolveMethod(1644759487749071667L, stringKey)
    val getStunnedAddressStartTime = try {
      startClockMethod.invoke(null, *startClockArguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised by the clock method itself instead of the reflection
      // wrapper.
      throw e.targetException
    }

    // A nested lifetime scopes every probe started below; terminating it in finally stops all
    // sending threads and packet subscriptions.
    val nestedDefinition = lifetime.createNested()
    try {
      val nestedLifetime = nestedDefinition.lifetime
      // Shared by all servers. Only the first complete call takes effect, so the fastest server
      // wins and later addresses are ignored.
      val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()

      val stunnedAddressFutures = servers.map { stunServer ->
        logger.debug {
          decrypt(1223290347, 1223276493, stringKey.toInt()) + stunServer
        }

        // An exceptional completion is logged and does not resolve the shared future; a normal one
        // logs the address with its elapsed time and offers it to firstRespondedServerFuture.
        maintainStunServerConnection(nestedLifetime, socket, stunServer).whenComplete { stunnedAddress, throwable ->
          val completionKey = 71786412489662L
          logger.trace { decrypt(-329104915, -329112968, completionKey.toInt()) + stunnedAddress }

          throwable?.let {
            logger.error(decrypt(-329104914, -329112893, completionKey.toInt()) + stunServer, throwable)
            return@whenComplete
          }

          val finishClockArguments = ClockAccess.invocationArguments()
          val finishClockMethod = ClockAccess.resolveMethod(-4988562837741301979L, completionKey)
          val getStunnedAddressFinishTime = try {
            finishClockMethod.invoke(null, *finishClockArguments) as Long
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }

          logger.info(decrypt(-329104913, -329108594, completionKey.toInt()) + stunnedAddress +
                      decrypt(-329104928, -329090742, completionKey.toInt()) + stunServer +
                      decrypt(-329104927, 329095830, completionKey.toInt()) + (getStunnedAddressFinishTime - getStunnedAddressStartTime) +
                      decrypt(-329104926, -329111265, completionKey.toInt()))
          firstRespondedServerFuture.complete(stunnedAddress)
        }
      }

      // Once every per-server future has finished and at least one finished exceptionally, null is
      // offered, which only matters if no address has won yet.
      CompletableFuture.allOf(*stunnedAddressFutures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val stunnedAddress = try {
        // withTimeout cancels only the wait; the probes themselves are stopped by the finally
        // block.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (ignored: TimeoutCancellationException) {
        logger.info(decrypt(1223290344, 1223267950, stringKey.toInt()) + Formats.formatDuration(timeout))
        null
      }
      // Both a timeout and a null completion end here with the server list logged.
      if (stunnedAddress == null) {
        logger.info(decrypt(1223290345, -1223270510, stringKey.toInt()) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs on every exit path, including cancellation of the calling coroutine.
      nestedDefinition.terminate()
    }
  }

  /**
   * Subscribes to packets whose source is the STUN server's address, turning each valid Binding
   * Response into a call of handler with the mapped address.
   */
  private fun addStunPacketsHandler(lifetime: Lifetime,
                                    socketWrapper: IDatagramSocketWrapper,
                                    stunTurnUrl: StunTurnUrl,
                                    handler: (InetSocketAddress) -> Unit) {
    // Local to this subscription, so the first address per server is logged at info and repeats
    // only at trace.
    var loggedMappedAddress = false

    // The host is resolved again here; it must match the address the sending loop targets, or no
    // packet is delivered.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val packetKey = 72612811132473L
      val receivedMessageHeader = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      // A packet that fails to parse is logged as a warning and dropped; the subscription stays
      // active.
      runCatching {
        receivedMessageHeader.parseAttributes(packetBytes)
      }.onFailure {
        logger.warn(decrypt(-2094025629, -2094016040, packetKey.toInt()) + stunTurnUrl.protocol.name +
                    decrypt(-2094025630, 2094018633, packetKey.toInt()) + stunTurnUrl.host +
                    decrypt(-2094025621, 2094006347, packetKey.toInt()) + it.message, it)
        return@adviseOnSpecificAddressPackets
      }
      // Responses without a MappedAddress attribute are ignored silently.
      val mappedAddressAttribute = receivedMessageHeader.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as? MappedAddress ?: return@adviseOnSpecificAddressPackets

      val mappedAddress = InetSocketAddress(mappedAddressAttribute.address.inetAddress, mappedAddressAttribute.port)

      if (!loggedMappedAddress) {
        logger.info(decrypt(-2094025634, -2094028564, packetKey.toInt()) + stunTurnUrl.protocol.name +
                    decrypt(-2094025635, -2094014756, packetKey.toInt()) + mappedAddress)
        loggedMappedAddress = true
      }
      else {
        logger.trace {
          decrypt(-2094025632, -2094036010, packetKey.toInt()) + stunTurnUrl.protocol.name +
          decrypt(-2094025633, 2094027540, packetKey.toInt()) + mappedAddress
        }
      }

      // Called for every valid response, not only the first; callers must accept repeats.
      handler(mappedAddress)
    }
  }

  // Splits the packed blobs into length-prefixed entries and unmasks each of them.
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(36)
    var count = 0
    // Each triple holds a packed blob, the length of its first entry and a mask; empty blobs are
    // skipped, and entries fill the array in order across blobs.
    for ((packed, firstLength, mask) in listOf(Triple("", 8, 40), Triple("", 9, 112))) {
      if (packed.isEmpty()) continue
      var length = firstLength
      var start = 0
      while (true) {
        // Entries are laid out back to back; after the first, each entry is preceded by one char
        // holding its length, read at the end of the loop.
        val chars = packed.substring(start, start + length).toCharArray()
        for (position in chars.indices) {
          // The salt cycles with period seven over the position within the entry, restarting for
          // every entry.
          val salt = when (position % 7) {
            0 -> 18
            1 -> 26
            2 -> 32
            3 -> 44
            4 -> 101
            5 -> 3
            else -> 115
          }
          // For example, position 9 gives 9 % 7 = 2, salt 32; with mask 40 that char is XORed with
          // 40 xor 32 = 8.
          chars[position] = (chars[position].code xor (mask xor salt)).toChar()
        }
        strings[count++] = String(chars).intern()
        start += length
        if (start >= packed.length) {
          break
        }
        // The char at the new start gives the next entry's length and is then skipped.
        length = packed[start].code
        start++
      }
    }
    return strings
  }

  private fun decrypt(id: Int, seed: Int, key: Int): String {
    // The index is the low 16 bits of id xor key xor the constant, so distinct ids may share an
    // entry and its cache slot.
    val index = (id xor key xor 0xfffffa46.toInt()) and 0xffff
    decryptedStrings[index]?.let { return it }
    // A missing entry yields an empty string and is not cached.
    val chars = (encryptedStrings[index] ?: return "").toCharArray()
    // The starting offset is chosen by the low byte of the entry's first char; values above 254
    // fall to the else branch.
    val offset = when (chars[0].code and 0xff) {
      0 -> 51; 1 -> 140; 2 -> 38; 3 -> 63; 4 -> 131; 5 -> 161; 6 -> 252; 7 -> 57; 8 -> 14; 9 -> 226
      10 -> 174; 11 -> 182; 12 -> 143; 13 -> 209; 14 -> 232; 15 -> 180; 16 -> 240; 17 -> 7; 18 -> 144; 19 -> 39
      20 -> 66; 21 -> 199; 22 -> 236; 23 -> 156; 24 -> 186; 25 -> 122; 26 -> 243; 27 -> 194; 28 -> 33; 29 -> 242
      30 -> 41; 31 -> 228; 32 -> 227; 33 -> 177; 34 -> 185; 35 -> 40; 36 -> 219; 37 -> 221; 38 -> 222; 39 -> 27
      40 -> 20; 41 -> 115; 42 -> 19; 43 -> 200; 44 -> 198; 45 -> 96; 46 -> 13; 47 -> 250; 48 -> 54; 49 -> 10
      50 -> 212; 51 -> 58; 52 -> 84; 53 -> 86; 54 -> 28; 55 -> 211; 56 -> 83; 57 -> 121; 58 -> 11; 59 -> 76
      60 -> 3; 61 -> 215; 62 -> 103; 63 -> 224; 64 -> 251; 65 -> 68; 66 -> 93; 67 -> 220; 68 -> 120; 69 -> 255
      70 -> 171; 71 -> 101; 72 -> 189; 73 -> 216; 74 -> 245; 75 -> 42; 76 -> 134; 77 -> 246; 78 -> 118; 79 -> 56
      80 -> 188; 81 -> 94; 82 -> 123; 83 -> 18; 84 -> 225; 85 -> 184; 86 -> 29; 87 -> 183; 88 -> 74; 89 -> 9
      90 -> 154; 91 -> 43; 92 -> 50; 93 -> 147; 94 -> 203; 95 -> 67; 96 -> 59; 97 -> 23; 98 -> 239; 99 -> 197
      100 -> 192; 101 -> 48; 102 -> 234; 103 -> 175; 104 -> 8; 105 -> 137; 106 -> 133; 107 -> 170; 108 -> 104; 109 -> 187
      110 -> 205; 111 -> 70; 112 -> 111; 113 -> 75; 114 -> 80; 115 -> 146; 116 -> 53; 117 -> 208; 118 -> 169; 119 -> 230
      120 -> 204; 121 -> 150; 122 -> 112; 123 -> 116; 124 -> 254; 125 -> 168; 126 -> 241; 127 -> 107; 128 -> 181; 129 -> 238
      130 -> 81; 131 -> 62; 132 -> 206; 133 -> 30; 134 -> 36; 135 -> 79; 136 -> 61; 137 -> 247; 138 -> 87; 139 -> 153
      140 -> 173; 141 -> 191; 142 -> 162; 143 -> 88; 144 -> 92; 145 -> 159; 146 -> 85; 147 -> 249; 148 -> 105; 149 -> 110
      150 -> 34; 151 -> 1; 152 -> 141; 153 -> 142; 154 -> 24; 155 -> 89; 156 -> 109; 157 -> 31; 158 -> 125; 159 -> 73
      160 -> 233; 161 -> 207; 162 -> 151; 163 -> 248; 164 -> 164; 165 -> 69; 166 -> 17; 167 -> 138; 168 -> 65; 169 -> 49
      170 -> 172; 171 -> 124; 172 -> 157; 173 -> 127; 174 -> 35; 175 -> 72; 176 -> 0; 177 -> 82; 178 -> 95; 179 -> 229
      180 -> 129; 181 -> 117; 182 -> 114; 183 -> 244; 184 -> 106; 185 -> 16; 186 -> 99; 187 -> 113; 188 -> 152; 189 -> 64
      190 -> 202; 191 -> 149; 192 -> 235; 193 -> 130; 194 -> 108; 195 -> 231; 196 -> 139; 197 -> 223; 198 -> 32; 199 -> 77
      200 -> 136; 201 -> 148; 202 -> 135; 203 -> 128; 204 -> 78; 205 -> 179; 206 -> 91; 207 -> 2; 208 -> 145; 209 -> 71
      210 -> 90; 211 -> 190; 212 -> 178; 213 -> 163; 214 -> 22; 215 -> 97; 216 -> 119; 217 -> 166; 218 -> 25; 219 -> 45
      220 -> 213; 221 -> 218; 222 -> 100; 223 -> 193; 224 -> 52; 225 -> 167; 226 -> 37; 227 -> 60; 228 -> 201; 229 -> 47
      230 -> 21; 231 -> 132; 232 -> 5; 233 -> 98; 234 -> 126; 235 -> 165; 236 -> 4; 237 -> 12; 238 -> 55; 239 -> 196
      240 -> 6; 241 -> 155; 242 -> 210; 243 -> 158; 244 -> 214; 245 -> 160; 246 -> 26; 247 -> 102; 248 -> 46; 249 -> 44
      250 -> 176; 251 -> 15; 252 -> 237; 253 -> 217; 254 -> 195
      else -> 253
    }
    val mixed = seed xor key
    // The even-position mask is the low byte of seed xor key minus offset, wrapped into 0..255;
    // for example, byte 10 with offset 14 gives -4 + 256 = 252.
    var evenMask = (mixed and 0xff) - offset
    if (evenMask < 0) {
      evenMask += 256
    }
    // The odd-position mask does the same with the second byte of seed xor key.
    var oddMask = ((mixed and 0xffff) ushr 8) - offset
    if (oddMask < 0) {
      oddMask += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenMask).toChar()
        // After each char, its mask is rotated right by 3 within 8 bits and XORed with the decoded
        // char, so every output depends on the earlier ones of the same parity.
        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddMask).toChar()
        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
      }
    }
    // Interned and cached, so later calls for the same index return this instance without decoding
    // again.
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
