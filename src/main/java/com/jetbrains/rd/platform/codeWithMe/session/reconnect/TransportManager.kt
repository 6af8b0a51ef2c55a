/*
 * Starts a connection session by racing every registered transport creator in its own coroutine
 * and returning the first transport result that completes a shared future, within the connect
 * timeout. Each creator's coroutine reports back through registerTransport, checkTransport and
 * onCreatorFinished. onCreatorFinished fails the future once every creator of the session has
 * reported. Creators live in a concurrent list that callers can extend while sessions run. Log and
 * error texts come from an encoded string table in the companion object, decoded and cached on
 * first use by decrypt.
 */
package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.common.PlatformCoroutines
import com.jetbrains.rd.platform.codeWithMe.common.config.registry.SessionTimeouts
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.CheckResponse
import com.jetbrains.rd.platform.codeWithMe.session.transport.errors.TransportStartException
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.FrameCodec
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The lifetime given here is the parent of the nested lifetime handed to every creator coroutine,
 * so terminating it reaches all running attempts.
 */
class TransportManager(private val lifetime: Lifetime) :
    TransportRegistry {

  /**
   * The counter lives in the companion object, so session ids are unique across every
   * TransportManager in the process, not per instance.
   */
  fun creatorCounter(): Int = creatorCounter.get()
  private val allCreators = ContainerUtil.createConcurrentList<TransportCreator>()

  /**
   * Returns a copy, so callers can iterate it while other threads add creators.
   */
  override val creators: List<TransportCreator>
    get() = allCreators.toList()

  override fun addCreator(creator: TransportCreator) {
    allCreators.add(creator)
  }

  /**
   * Duplicates are not filtered; a creator added twice is started twice per session.
   */
  override fun addCreators(creators: List<TransportCreator>) {
    for (creator in creators) {
      addCreator(creator)
    }
  }

  /**
   * Builds a fresh list by comparing each creator's type; yields an empty list when none match.
   */
  override fun getCreators(transportType: TransportType): List<TransportCreator> {
    val result = mutableListOf<TransportCreator>()
    allCreators.forEach {
      if (it.type() == transportType) {
        result.add(it)
      }
    }
    return result
  }

  /**
   * The parameter lifetime shadows the field: the field parents the creator coroutines, while the
   * parameter only drives the termination log below.
   */
  override suspend fun start(lifetime: Lifetime): TransportInfo {
    // toInt keeps only the low 32 bits of the Long; the same key is passed to every decrypt call
    // in this method.
    val key = 109316694238009L.toInt()
    LogFactory.logger.info(decrypt(1186576710 + 43215, 1186576710 + 23075, key) + allCreators.size)
    // Without creators the future could never complete, so the method fails at once instead of
    // waiting out the timeout.
    if (allCreators.isEmpty()) {
      throw TransportStartException(decrypt(1186576710 + 43216, -1186576710 - 42453, key))
    }
    val future = CompletableFuture<TransportInfo>()
    val globalNested = this.lifetime.createNested()
    // getAndIncrement gives each start call a distinct id, used in log names and in the failure
    // message.
    val sessionId = creatorCounter.getAndIncrement()
    val sessionName = decrypt(1186576710 + 43217, 1186576710 + 46789, key) + sessionId
    lifetime.onTermination {
      LogFactory.logger.debug { sessionName + decrypt(-220328670 + 4503, 220328670 - 2531, 56835081904006L.toInt()) }
    }
    // Shared by all coroutines of this session so onCreatorFinished can tell when the last one has
    // reported.
    val completedCreators = AtomicInteger(0)
    // Iterates a snapshot, so creators added during this loop are not launched for this session.
    for (creator in allCreators.toList()) {
      val typeName = creator.type().displayName
      val name = decrypt(1186576710 + 43218, -1186576710 - 33073, key) + typeName +
                 decrypt(1186576710 + 43219, -1186576710 - 44849, key) + sessionId
      LogFactory.logger.debug { name + decrypt(1186576710 + 43220, -1186576710 - 20578, key) + creator.name }
      PlatformCoroutines.getInstance().scope.launch(PlatformCoroutines.dispatcher) {
        SessionStartLambda(creator, globalNested, name, sessionId, this@TransportManager, future, completedCreators, sessionName)()
      }
    }

    val timeout = SessionTimeouts.connectTimeout.value
    LogFactory.logger.info(sessionName + decrypt(1186576710 + 43221, -1186576710 - 45164, key) + timeout +
             decrypt(1186576710 + 43222, 1186576710 + 35744, key))
    // A null from withTimeoutOrNull means no creator completed the future in time, which becomes
    // an IllegalStateException; an exceptional completion is rethrown by await.
    val transportInfo = withTimeoutOrNull(timeout) { future.await() }
                        ?: throw IllegalStateException(decrypt(1186576710 + 43223, 1186576710 + 40417, key) + timeout)
    LogFactory.logger.info(sessionName + decrypt(1186576710 + 43224, 1186576710 + 37481, key) + transportInfo.name)
    return transportInfo
  }

  internal fun registerTransport(
    creatorName: String,
    transportInfo: TransportInfo
  ) {
    LogFactory.logger.info(creatorName + decrypt(-1611505650 + 64212, 1611505650 - 43270, 33108291443675L.toInt()) + transportInfo.name)
    // After logging, the transport type is encoded with the default FrameCodec and sent as one
    // frame on the transport's channel.
    transportInfo.channel.send(FrameCodec.defaultInstance.encode(transportInfo.type))
  }

  internal fun onCreatorFinished(
    completedCreators: AtomicInteger,
    future: CompletableFuture<TransportInfo>,
    sessionName: String,
    sessionId: Int,
    creatorName: String,
    creator: TransportCreator
  ) {
    val key = 78825691184364L.toInt()
    LogFactory.logger.debug { creatorName + decrypt(156366510 + 34596, -156366510 - 20745, key) + creator.name }
    // incrementAndGet makes the count atomic, so exactly one caller sees the final value even when
    // creators finish together.
    val completed = completedCreators.incrementAndGet()

    // Compared against the current list size, so with three creators only the third report reaches
    // the failure below.
    if (completed != allCreators.size) {
      return
    }
    val size = allCreators.size
    // If a successful transport already completed the future, completeExceptionally leaves it
    // unchanged, so this only fails sessions where no creator succeeded.
    future.completeExceptionally(TransportStartException(
      sessionName + decrypt(156366510 + 34607, -156366510 - 16465, key) + size +
      decrypt(156366510 + 34606, -156366510 - 29531, key) + sessionId +
      decrypt(156366510 + 34609, -156366510 - 21896, key)))
  }

  internal suspend fun checkTransport(creatorName: String, transportInfo: TransportInfo): Boolean {
    val key = 52069473856897L.toInt()
    val timeout = SessionTimeouts.handshakeTimeout.value
    LogFactory.logger.info(creatorName + decrypt(1585291650 + 35639, -1585291650 - 56787, key) + transportInfo.name +
             decrypt(1585291650 + 35640, -1585291650 - 36527, key) + timeout)

    // Waits for a single frame for at most the handshake timeout; a null result means nothing
    // arrived in time.
    val checkResult = withTimeoutOrNull(timeout) {
      transportInfo.channel.receive()
    }
    if (checkResult == null) {
      LogFactory.logger.debug { creatorName + decrypt(1585291650 + 35641, -1585291650 - 43209, key) + timeout }
      return false
    }

    // Any frame other than CheckResponse is logged as a warning and counts as a failed check;
    // otherwise the response's succeeded flag decides.
    if (checkResult !is CheckResponse) {
      LogFactory.logger.warn(creatorName + decrypt(1585291650 + 35642, -1585291650 - 38804, key) + checkResult)
      return false
    }
    return checkResult.succeeded
  }

  companion object {
    private val TABLE_KEY = intArrayOf(83, 3, 87, 115, 70, 94, 116)

    private val SHIFT_TABLE = intArrayOf(
      47, 199, 0, 19, 159, 11, 160, 132, 194, 133,
      186, 38, 249, 114, 191, 230, 50, 229, 231, 67,
      32, 216, 89, 153, 7, 212, 237, 87, 168, 252,
      29, 9, 102, 240, 23, 236, 17, 232, 36, 234,
      182, 148, 140, 184, 156, 205, 185, 85, 248, 247,
      101, 117, 64, 104, 83, 3, 161, 188, 170, 70,
      27, 41, 126, 202, 157, 123, 22, 189, 139, 30,
      109, 42, 213, 69, 15, 80, 179, 193, 201, 210,
      131, 134, 33, 146, 200, 208, 178, 253, 63, 177,
      215, 26, 49, 72, 242, 107, 233, 217, 235, 228,
      130, 24, 74, 120, 108, 145, 113, 90, 203, 5,
      81, 251, 175, 95, 96, 128, 152, 40, 158, 125,
      214, 183, 65, 28, 79, 219, 141, 224, 37, 181,
      51, 16, 1, 211, 53, 255, 221, 110, 66, 82,
      21, 127, 18, 60, 246, 94, 147, 243, 105, 62,
      76, 122, 169, 192, 86, 129, 144, 68, 149, 112,
      54, 239, 142, 2, 218, 154, 77, 116, 48, 238,
      241, 8, 176, 78, 6, 137, 167, 250, 118, 135,
      103, 106, 14, 34, 173, 71, 223, 115, 56, 58,
      162, 198, 25, 254, 119, 207, 245, 31, 91, 4,
      166, 100, 12, 84, 187, 92, 20, 150, 88, 124,
      111, 52, 43, 204, 197, 244, 190, 75, 163, 57,
      97, 61, 136, 172, 59, 35, 155, 174, 121, 73,
      39, 180, 44, 55, 165, 151, 196, 226, 209, 46,
      171, 138, 195, 206, 164, 45, 10, 93, 222, 225,
      13, 99, 143, 220, 227, 98
    )

    // Encoded string table, decoded once when the class is initialised
    private val STRING_TABLE: Array<String?> = decodeStringTable()
    /**
     * Cache indexed like STRING_TABLE, filled by decrypt so each entry is decoded only once.
     */
    private val decodedStrings = arrayOfNulls<String>(27)
    private val creatorCounter = AtomicInteger(0)

    /**
     * For each non-empty data string, the first segment is 21 characters; each later segment is
     * preceded by one character whose code gives its length. Each character is XORed with the
     * pair's seed XORed with TABLE_KEY cycling every 7 positions, and the result is interned into
     * the next slot.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(27)
      var count = 0
      for ((data, seed) in listOf("" to 127, "" to 35)) {
        if (data.isEmpty()) continue
        var start = 0
        var length = 21
        while (true) {
          val chars = data.substring(start, start + length).toCharArray()
          var i = 0
          do {
            chars[i] = (chars[i].code xor (seed xor TABLE_KEY[i % 7])).toChar()
            i++
          } while (i < chars.size)
          table[count++] = String(chars).intern()
          start += length
          if (start >= data.length) break
          length = data[start].code
          start++
        }
      }
      return table
    }

    /**
     * The index comes from id, key and a constant, masked to 16 bits; an index outside the table,
     * or an empty slot, yields "".
     */
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0x129) and 0xffff
      if (STRING_TABLE.getOrNull(index) == null) return ""
      decodedStrings[index]?.let { return it }
      val chars = STRING_TABLE[index]!!.toCharArray()
      // The first encoded character's low byte selects a shift from SHIFT_TABLE, which is
      // subtracted from two bytes of salt XOR key. A result below zero wraps by adding 256, for
      // example 10 minus 20 gives 246.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = salt xor key
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions use separate running keys. After each character, its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character; for example 9 rotates to
      // 33.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
