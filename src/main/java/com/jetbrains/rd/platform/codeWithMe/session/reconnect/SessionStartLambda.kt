/*
 * Runs one transport creator's attempt to start a peer for a session reconnect attempt and reports
 * the outcome to the TransportManager. invoke starts the creator, registers and checks the
 * returned peer, then tries to complete the resultFuture that is passed in; only the first
 * completion of that future takes effect, and a creator that loses the race terminates its peer's
 * lifetime. The no-peer, failed-check, lost-race and exception paths each end by calling
 * onCreatorFinished with the completedCreators counter. The companion holds the log texts and
 * decodes each one by index on first use, caching the result.
 */
package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * resultFuture and completedCreators are handed to onCreatorFinished unchanged, so any counting or
 * completion of them beyond the success path happens inside TransportManager.
 */
class SessionStartLambda(
    private val creator: TransportCreator,
    private val lifetimeDefinition: LifetimeDefinition,
    private val creatorName: String,
    private val attempt: Int,
    private val transportManager: TransportManager,
    private val resultFuture: CompletableFuture<TransportInfo>,
    private val completedCreators: AtomicInteger,
    private val sessionName: String,
) {

    /**
     * Returns normally on every outcome, because any Throwable from the steps below is caught and
     * logged rather than rethrown.
     */
    suspend operator fun invoke() {
        // The Long is cut to its low 32 bits, and this one value is used as the seed for every
        // decrypt call in this method.
        val stringKey = 134212208467292L.toInt()
        LogFactory.logger.debug { "$creatorName${decrypt(-1224544611, -1224570398, stringKey)}" }
        // A missing peer ends with its own log line instead of the closing one.
        var peerStarted = true
        try {
            LogFactory.logger.debug { "$creatorName${decrypt(-1224544612, -1224552364, stringKey)}${creator.name}" }
            // The creator starts under lifetimeDefinition and may return null when it produces no
            // peer.
            val peer = creator.start(lifetimeDefinition)
            LogFactory.logger.info("$creatorName${decrypt(-1224544609, 1224562876, stringKey)}${peer?.name}")
            // The flag is cleared after reporting, so the finally block picks the no-peer log line
            // instead of the closing one.
            if (peer == null) {
                LogFactory.logger.debug { "$creatorName${decrypt(-1224544610, 1224553973, stringKey)}" }
                transportManager.onCreatorFinished(completedCreators, resultFuture, sessionName, attempt, creatorName, creator)
                peerStarted = false
                return
            }
            // The attempt number is stamped on the peer before it is registered and checked.
            peer.setAttempt(attempt)
            transportManager.registerTransport(creatorName, peer)
            val isOk = transportManager.checkTransport(creatorName, peer)
            if (!isOk) {
                LogFactory.logger.info("$creatorName${decrypt(-1224544616, 1224559634, stringKey)}${peer.name}${decrypt(-1224544613, 1224546059, stringKey)}")
                transportManager.onCreatorFinished(completedCreators, resultFuture, sessionName, attempt, creatorName, creator)
                return
            }
            LogFactory.logger.info("$creatorName${decrypt(-1224544619, 1224544655, stringKey)}${peer.name}${decrypt(-1224544620, -1224561433, stringKey)}")
            // complete returns true only for the call that actually completes the future; false
            // means it was already completed elsewhere.
            val completed = resultFuture.complete(peer)
            LogFactory.logger.debug { "$creatorName${decrypt(-1224544617, 1224547900, stringKey)}${peer.name}${decrypt(-1224544618, -1224540310, stringKey)}$completed" }
            if (!completed) {
                LogFactory.logger.warn("$creatorName${decrypt(-1224544623, -1224560486, stringKey)}${peer.name}${decrypt(-1224544624, 1224547834, stringKey)}")
                // The losing peer's lifetime is terminated so it does not stay alive next to the
                // transport that did complete the future.
                peer.lifetime.terminate()
                transportManager.onCreatorFinished(completedCreators, resultFuture, sessionName, attempt, creatorName, creator)
                return
            }
            // On success onCreatorFinished is not called; the completed future is the only result
            // reported.
            LogFactory.logger.info("$creatorName${decrypt(-1224544621, 1224550607, stringKey)}${peer.name}")
        } catch (e: Throwable) {
            // Any failure in start, registration, checking or completion ends here and is reported
            // as this creator finishing.
            LogFactory.logger.debug("$creatorName${decrypt(-1224544622, -1224561888, stringKey)}${creator.name}${decrypt(-1224544627, 1224563089, stringKey)}${e.message}", e)
            transportManager.onCreatorFinished(completedCreators, resultFuture, sessionName, attempt, creatorName, creator)
        } finally {
            // Runs after every return and after the catch, choosing between two closing log lines.
            if (peerStarted) {
                LogFactory.logger.debug { "$creatorName${decrypt(-1224544614, 1224564182, stringKey)}" }
            } else {
                LogFactory.logger.debug { "$creatorName${decrypt(-1224544615, -1224542052, stringKey)}" }
            }
        }
    }

    // Log texts are stored encrypted and decoded on first use.
    companion object {
        private val SUBSTITUTION_TABLE = intArrayOf(
            30, 176, 194, 43, 173, 76, 121, 5, 136, 178, 162, 104, 191, 70, 174, 87,
            213, 230, 38, 221, 204, 198, 14, 94, 110, 55, 202, 58, 101, 20, 237, 59,
            32, 184, 131, 154, 224, 130, 163, 18, 113, 77, 254, 66, 126, 246, 90, 183,
            147, 54, 209, 39, 107, 236, 212, 31, 49, 114, 62, 153, 140, 238, 171, 98,
            21, 41, 3, 45, 83, 158, 151, 189, 181, 218, 214, 118, 50, 48, 95, 53,
            80, 86, 219, 180, 4, 0, 249, 19, 46, 208, 185, 2, 25, 112, 124, 196,
            61, 234, 255, 57, 12, 27, 108, 250, 69, 82, 206, 75, 146, 235, 23, 137,
            177, 233, 150, 155, 28, 226, 44, 211, 8, 166, 169, 120, 228, 6, 251, 35,
            139, 63, 152, 160, 47, 244, 182, 167, 156, 148, 115, 24, 149, 129, 71, 144,
            161, 40, 195, 188, 203, 229, 170, 111, 96, 239, 85, 165, 201, 68, 225, 116,
            88, 220, 34, 89, 172, 106, 15, 145, 248, 231, 243, 252, 99, 84, 102, 11,
            73, 134, 168, 7, 240, 26, 135, 72, 159, 253, 164, 67, 205, 33, 10, 81,
            175, 141, 79, 241, 215, 157, 187, 223, 142, 42, 125, 117, 186, 22, 64, 17,
            91, 245, 128, 200, 92, 60, 29, 100, 199, 143, 36, 132, 207, 222, 216, 247,
            192, 210, 123, 138, 93, 105, 217, 65, 13, 179, 97, 74, 103, 197, 16, 193,
            109, 52, 37, 190, 9, 133, 242, 56, 119, 122, 1, 232, 78, 227, 51, 127,
        )

        /**
         * Indexed in parallel with decryptedStrings; each slot holds one still-encoded text, or
         * null.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded texts, filled lazily by decrypt so each text is decoded at most once.
         */
        private val decryptedStrings: Array<String?>

        /**
         * Splits up to two blobs into chunks, each preceded by a length character, and XORs every
         * character with the blob key XOR a mask that cycles through seven values.
         */
        init {
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 24
            var pos = -1
            var key = 45
            var secondBlob = false
            while (true) {
                if (blob.isEmpty()) break
                pos++
                val chars = blob.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    val mask = when (j % 7) {
                        0 -> 1
                        1 -> 90
                        2 -> 24
                        3 -> 72
                        4 -> 112
                        5 -> 106
                        else -> 82
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                pos += chunkLength
                // The character just after a chunk gives the length of the next chunk in the same
                // blob.
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                // After the second blob has been read, the loop ends; otherwise it switches to the
                // second blob with its own key and first chunk length.
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 25
                pos = -1
                key = 17
                secondBlob = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(18)
        }

        private fun decrypt(id: Int, salt: Int, seed: Int): String {
            // Only the low 16 bits select a slot; an index outside the table or an empty slot
            // yields an empty string.
            val index = (id xor seed xor 0x73c1) and 0xffff
            if (encryptedStrings.getOrNull(index) == null) return ""
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val shift = SUBSTITUTION_TABLE[chars[0].code and 0xff]
                val mixed = salt xor seed
                // Both keys wrap into 0..255; for example, a low byte of 10 with a shift of 30
                // gives -20, then 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character is decoded, its
                // key is rotated right by 3 within 8 bits and XORed with that decoded character;
                // for example, key 1 rotates to 32.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interned and stored so later calls for the same index return the cached text.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
