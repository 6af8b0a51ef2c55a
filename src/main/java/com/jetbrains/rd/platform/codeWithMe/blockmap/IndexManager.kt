/*
 * Stores one DirBlockMap per directory under a storage root, encoded with kotlinx ProtoBuf, and
 * reads it back on request. register builds a map with createDirBlockMap and writes it to an index
 * file inside a subfolder named by getPathHash of the directory. It also writes the directory path
 * to a second file in that subfolder, so getAllIndexes can map each subfolder back to its
 * directory. An index counts as current only while no entry under the directory has a newer
 * modification time than the index file. A stale index is deleted as soon as it is checked.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createFile
import kotlin.io.path.outputStream
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * storagePath is the root holding one subfolder per registered directory; construction creates it,
 * with any missing parents, when absent.
 */
class IndexManager(private val storagePath : String) {
    init {
        val currentBlockmapPath = Paths.get(storagePath);
        if (Files.notExists(currentBlockmapPath)) {
            Files.createDirectories(currentBlockmapPath)
        }
    }

    /**
     * Returns the stored map when it is still current, otherwise builds and writes a new one. The
     * freshness check may already have deleted a stale index file. A directory that does not exist
     * is rejected with a RuntimeException before anything is written.
     */
    fun register(dir : String) : DirBlockMap {
        if (isBlockMapExists(dir)) {
            return get(dir)
        }

        if (Files.notExists(Paths.get(dir))) {
            throw RuntimeException(decodeString(88172316, -88165484, 49332082526245L.toInt()) + dir + decodeString(88172319, -88162489, 49332082526245L.toInt()))
        }

        val blockMap = createDirBlockMap(dir)

        val pathToIndex = getPathToIndex(dir)

        if (!Files.exists(pathToIndex.parent)) {
            Files.createDirectories(pathToIndex.parent)
        }

        if (Files.notExists(pathToIndex)) {
            pathToIndex.createFile()
        }

        // outputStream opens with truncation, so an older index's bytes never remain after the new
        // encoding.
        pathToIndex.outputStream().buffered().use { it.write(ProtoBuf.encodeToByteArray(blockMap)) }

        val pathToDir = pathToIndex.parent.resolve(decodeString(88172309, 88160188, 49332082526245L.toInt()))

        if (Files.notExists(pathToDir)) {
            pathToDir.createFile()
        }

        // Kotlin's toByteArray defaults to UTF-8, matching the UTF-8 decoding used when
        // getAllIndexes reads this file back.
        pathToDir.outputStream().use { it.write(dir.toByteArray()) }

        return blockMap
    }

    /**
     * LinkedHashMap keeps the input order; a directory listed twice ends up as a single key
     * holding the value from its last register call.
     */
    fun register(dirs: List<String>): Map<String, DirBlockMap> {
        val dirBlockMaps = LinkedHashMap<String, DirBlockMap>(dirs.count())

        for (dir in dirs) {
            dirBlockMaps[dir] = register(dir)
        }

        return dirBlockMaps
    }

    /**
     * Throws when there is no index or the index is stale; a stale index file is deleted by the
     * check before the exception.
     */
    fun get(dir : String) : DirBlockMap {
        if (!isBlockMapExists(dir)) {
            throw RuntimeException(decodeString(1651509576, -1651524526, 32132301858407L.toInt()) + dir)
        }

        return ProtoBuf.decodeFromByteArray<DirBlockMap>(getPathToIndex(dir).toFile().inputStream().use { it.readAllBytes() })
    }

    /**
     * Treats every entry of storagePath as a registered subfolder and reads back the directory
     * path stored in it. Each entry goes through get, so one stale or missing index makes the
     * whole call throw. When storagePath cannot be listed, list() returns null and the !! throws a
     * NullPointerException.
     */
    fun getAllIndexes() : Map<String, DirBlockMap> {
        return File(storagePath).list()?.map { name ->
            val dir = String(FileInputStream(File(File(storagePath, name), decodeString(88172309, 88160188, 49332082526245L.toInt()))).use { it.readAllBytes() }, StandardCharsets.UTF_8)
            Pair(dir, get(dir))
        }!!.toMap()
    }

    /**
     * walkTopDown includes the directory itself. Only a strictly later time counts as a change:
     * for an index written at t=100, an entry at t=101 makes it stale, while an entry at t=100
     * keeps it current.
     */
    private fun isBlockMapExists(dir : String) : Boolean {
        val pathToIndex = getPathToIndex(dir)

        if (!Files.exists(pathToIndex)) {
            return false
        }

        val createTime = Files.getLastModifiedTime(pathToIndex)
        var isDirModified = false

        for (file in File(dir).walkTopDown()) {
            if (Files.getLastModifiedTime(file.toPath()) > createTime) {
                isDirModified = true
                break
            }
        }

        if (isDirModified) {
            Files.delete(pathToIndex)
        }

        return !isDirModified
    }

    /**
     * Each directory maps to its own subfolder, with the index under a fixed name; the
     * directory-path file sits beside it.
     */
    private fun getPathToIndex(dir : String) : Path {
        return Paths.get(storagePath, getPathHash(dir)).resolve(decodeString(1958073124, -1958077343, 100048926276609L.toInt()))
    }

    companion object {
        // Per-position keys used when unpacking the string blobs
        private val CHUNK_KEYS = intArrayOf(118, 56, 73, 92, 76, 49, 8)

        // Initial key offset, selected by the first character of an encoded string
        private val SEED_TABLE = intArrayOf(
            209, 61, 198, 120, 44, 25, 75, 104, 84, 236,
            9, 67, 186, 188, 148, 204, 137, 156, 87, 7,
            190, 54, 200, 63, 124, 96, 234, 249, 187, 30,
            5, 73, 210, 123, 116, 255, 117, 91, 41, 13,
            139, 177, 118, 225, 112, 181, 196, 167, 62, 101,
            193, 45, 51, 182, 238, 206, 95, 246, 195, 136,
            89, 6, 173, 145, 229, 79, 83, 33, 132, 110,
            32, 159, 74, 180, 11, 207, 211, 100, 106, 157,
            168, 149, 99, 163, 179, 48, 141, 243, 59, 152,
            119, 183, 55, 94, 126, 130, 203, 231, 242, 12,
            199, 53, 244, 31, 3, 171, 88, 218, 215, 146,
            49, 77, 230, 113, 46, 205, 22, 36, 220, 1,
            251, 227, 52, 247, 254, 4, 166, 37, 172, 175,
            147, 140, 237, 164, 151, 109, 102, 228, 250, 108,
            214, 233, 26, 212, 85, 185, 153, 105, 170, 232,
            56, 23, 155, 57, 248, 103, 217, 223, 184, 241,
            19, 142, 208, 72, 235, 92, 194, 127, 114, 15,
            18, 17, 201, 125, 86, 178, 189, 43, 160, 24,
            2, 69, 239, 64, 192, 122, 197, 28, 81, 60,
            245, 165, 161, 42, 222, 150, 82, 216, 240, 219,
            202, 253, 174, 111, 93, 58, 78, 80, 115, 20,
            50, 135, 162, 71, 65, 38, 70, 252, 224, 97,
            66, 35, 29, 34, 68, 128, 76, 98, 131, 21,
            129, 143, 213, 90, 16, 138, 27, 47, 169, 14,
            134, 0, 154, 39, 40, 107, 221, 133, 191, 176,
            226, 10, 158, 8, 121, 144
        )

        private val encodedStrings : Array<String?>

        private val decodedStrings : Array<String?>

        // Decodes the stored string at the slot selected by the arguments and caches it
        private fun decodeString(selector : Int, salt : Int, key : Int) : String {
            // The slot is the 16-bit result of XOR-ing selector, key and a constant, so each call
            // site picks its string by its argument pair.
            val index = (selector xor key xor 0x2f3c) and 0xffff
            // Each slot is decoded once, and later calls return the cached, interned string.
            if (decodedStrings[index] == null) {
                // An empty slot yields "" without caching it, so the lookup repeats on every such
                // call.
                val chars = encodedStrings[index]?.toCharArray() ?: return ""
                val seed = SEED_TABLE[chars[0].code and 0xff]
                val mixed = salt xor key
                // Each key is one byte of salt xor key, minus the seed, wrapped into 0..255: a
                // byte of 10 with a seed of 20 gives -10 + 256 = 246.
                var evenKey = (mixed and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character its key
                // is rotated right by 3 within 8 bits and XOR-ed with the decoded character, so
                // every output depends on all earlier characters of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        init {
            // Holds up to 27 stored strings, in the order their segments are read.
            val strings = arrayOfNulls<String>(27)
            var count = 0
            // Each blob is a run of segments, every segment after the first prefixed by its length
            for ((blob, firstLength, blobKey) in listOf(Triple("", 11, 50), Triple("", 15, 21))) {
                if (blob.isEmpty()) break
                var length = firstLength
                // Starting at -1 lets the increment land on 0 for the first segment and step past
                // each length character afterwards: with length 11, the segment covers 0..10, its
                // length character is read at 11, and the next segment starts at 12.
                var offset = -1
                while (true) {
                    offset++
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    var position = 0
                    do {
                        // Each character's mask is blobKey XOR-ed with CHUNK_KEYS, cycling every
                        // seven positions.
                        chars[position] = (chars[position].code xor (blobKey xor CHUNK_KEYS[position % 7])).toChar()
                        position++
                    } while (position < chars.size)
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= blob.length) {
                        break
                    }
                    length = blob[offset].code
                }
            }

            encodedStrings = strings
            // The decoded cache has the same number of slots and stays empty until decodeString
            // fills it.
            decodedStrings = arrayOfNulls(27)
        }
    }
}
