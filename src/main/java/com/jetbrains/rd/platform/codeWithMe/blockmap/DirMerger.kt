/*
 * Rebuilds a directory at outputPath from a remote block map, reusing chunks found in the local
 * directories. merge drives the work: it downloads a sizes record, a compressed block map and a
 * compressed chunk list in parallel, checks each download against the sizes record, and decodes
 * them with ProtoBuf. It then runs three ForkJoin phases in a fixed order: create the target
 * files, fetch the chunks that are not local, and copy the remaining chunks from local files. Text
 * and some library calls go through the companion helpers decryptString, invokeResolved and
 * currentTime.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.codeWithMe.model.ClockAccess
import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask

/**
 * NET_PARALLELISM sizes the pool used both for the three initial downloads and for the NetFileTask
 * phase. WRITE_PARALLELISM sizes the copy phase, and the file-creation phase uses twice that
 * value.
 */
class DirMerger(
  private val localDirs: Map<String, DirBlockMap>,
  private val desiredVersion: DesiredVersion,
  private val outputPath: String,
  private val NET_PARALLELISM: Int = 3,
  private val WRITE_PARALLELISM: Int = 5
) {

  /**
   * Blocks on the download and returns ((infoSize, infoSizeCompressed), (mapsSize,
   * mapsSizeCompressed)). It throws unless the record has exactly five fields and its fifth field
   * matches the encoded hash of the first four.
   */
  private fun getSizes(bytesFileTask: DownloadFile)
      : Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val key = 108530039180488L
    val infoSize: Int
    val infoSizeCompressed: Int
    val mapsSize: Int
    val mapsSizeCompressed: Int
    bytesFileTask.get().let {
      // The expected form is four integers and a check value separated by ';', so any other field
      // count is rejected before parsing.
      val sizes = String(it, StandardCharsets.UTF_8).split(';')

      if (sizes.size != 5) {
        throw RuntimeException(decryptString(510569267, -510569130, key.toInt()))
      }

      // The empty strings add no separator, so the fields are simply joined: "10;4;20;8;X" hashes
      // "104208".
      val dataString = sizes[0] + "" + sizes[1] +
          "" + sizes[2] + "" + sizes[3]

      // Calls a static method resolved at run time and casts the result to a Base64 encoder, which
      // turns the hash bytes into text for comparison with field five.
      val encoder = invokeResolved(
        null,
        ClockAccess.emptyArguments(),
        ClockAccess.resolveMethod(-3589025029339614216L, key)
      ) as Base64.Encoder
      // Hashing object obtained by name through a method resolved at run time
      val hasher = invokeResolved(
        null,
        ClockAccess.arguments(decryptString(510569266, -510558740, key.toInt())),
        ClockAccess.resolveMethod(-3588851693407484992L, key)
      )
      // The hasher digests the UTF-8 bytes of the joined fields, and the resulting bytes are
      // Base64-encoded.
      val decodedPredictedKey = encoder.encodeToString(
        invokeResolved(
          hasher,
          ClockAccess.arguments(dataString.toByteArray(Charsets.UTF_8)),
          ClockAccess.resolveMethod(-3588889239700480497L, key)
        ) as ByteArray
      )

      if (decodedPredictedKey != sizes[4]) {
        throw RuntimeException(decryptString(510569260, -510588394, key.toInt()))
      }

      // Parsing happens only after the check passes. A field that is not an integer still makes
      // toInt throw NumberFormatException.
      infoSize = sizes[0].toInt()
      infoSizeCompressed = sizes[1].toInt()
      mapsSize = sizes[2].toInt()
      mapsSizeCompressed = sizes[3].toInt()
    }
    return Pair(Pair(infoSize, infoSizeCompressed),
      Pair(mapsSize, mapsSizeCompressed))
  }

  /**
   * Each phase joins all of its tasks before the next phase starts. Files therefore exist before
   * chunks are fetched into them, and fetching finishes before local chunks are copied.
   */
  fun merge() {
    val key = 32837399662299L
    var startTime = currentTime(key)
    val netLoader = ForkJoinPool(NET_PARALLELISM)
    val releaseGetter = ReleaseGetter(desiredVersion)

    // All three downloads start at once on netLoader. Each .get() later blocks only on its own
    // result.
    val sizesPart1 = DownloadFile(decryptString(-1920292563, -1920286744, key.toInt()), releaseGetter)
    netLoader.submit(sizesPart1)

    val blockMapsInfoFuture = DownloadFile(decryptString(-1920292566, -1920299017, key.toInt()), releaseGetter)
    netLoader.submit(blockMapsInfoFuture)

    val chunkInfoPart1Future = DownloadFile(decryptString(-1920292565, 1920284716, key.toInt()), releaseGetter)
    netLoader.submit(chunkInfoPart1Future)

    // Local block maps are built on this thread while the downloads run.
    val oldDirMappings = localDirs.createLocalBlockMaps()

    val (info, maps) = getSizes(sizesPart1)
    val (blockMapsInfoSize, blockMapsInfoSizeCompressed) = info
    val (chunkInfoSize, chunkInfoSizeCompressed) = maps

    val blockMaps = blockMapsInfoFuture.get()
    // The download length must equal the compressed size from the sizes record, and the output
    // buffer is sized to the uncompressed length before decompressing into it.
    val blockMapInfo = if (blockMaps.size == blockMapsInfoSizeCompressed) {
      ByteArray(blockMapsInfoSize)
    } else {
      throw RuntimeException(decryptString(-1920292568, 1920272219, key.toInt()))
    }
    decompress(blockMaps, blockMapInfo)

    val dirBlockMap = ProtoBuf.decodeFromByteArray<DirBlockMap>(blockMapInfo)

    val fileChunkMappings = mutableMapOf<FileInfo, MutableList<Chunk>>()
    // Comparing normalized absolute paths rejects names that leave the output root. For example,
    // "../x" resolves outside outputRoot and throws.
    val outputRoot = Paths.get(outputPath).toAbsolutePath().normalize()
    for (fileInfo in dirBlockMap.fileInfos) {
      val target = Paths.get(outputPath, fileInfo.name)
      if (!target.toAbsolutePath().normalize().startsWith(outputRoot)) {
        throw RuntimeException("File name outside of output directory: ${fileInfo.name}")
      }
      val path = target.toFile()
      // Only missing files are created, together with their parent directories. Existing files are
      // left in place.
      if (!path.exists()) {
        path.parentFile?.mkdirs()
        path.createNewFile()
      }
      // Every file gets an entry, even when its list is empty. Empty lists are filtered out before
      // the network phase.
      fileChunkMappings[fileInfo] = findRemoteChunks(dirBlockMap, fileInfo, oldDirMappings)
    }

    val uniqueChunkHashes = chunkInfoPart1Future.get()
    // The chunk list goes through the same size check and decompression as the block map.
    val chunkInfoPart1 = if (uniqueChunkHashes.size == chunkInfoSizeCompressed) {
      ByteArray(chunkInfoSize)
    } else {
      throw RuntimeException(decryptString(-1920292567, -1920276654, key.toInt()))
    }
    decompress(uniqueChunkHashes, chunkInfoPart1)

    val chunkInfo = ProtoBuf.decodeFromByteArray<List<Chunk>>(chunkInfoPart1)
    // associateBy keeps the last Chunk for a repeated hash.
    val chunkHashToChunk = chunkInfo.associateBy { it.hash }

    // Prints the elapsed clock difference divided by 1000 after a label from the string table.
    // Each later phase resets startTime and prints the same way.
    println("${decryptString(-1920292570, -1920278245, key.toInt())}${(currentTime(key) - startTime) / 1000f}")
    startTime = currentTime(key)

    // This pool is separate from netLoader, and it is shut down after every creation task has
    // joined.
    val createFilesNet = ForkJoinPool(WRITE_PARALLELISM * 2)
    val createFileTasks = mutableListOf<ForkJoinTask<*>>()
    for (fileInfo in dirBlockMap.fileInfos) {
      createFileTasks.add(createFilesNet.submit(CreateFileTask(fileInfo, outputPath)))
    }
    createFileTasks.forEach { it.join() }
    createFilesNet.shutdown()

    println("${decryptString(-1920292569, 1920276509, key.toInt())}${(currentTime(key) - startTime) / 1000f}")
    startTime = currentTime(key)

    val nonEmptyFileChunkMappings: Map<FileInfo, MutableList<Chunk>> =
      fileChunkMappings.filterValues { it.isNotEmpty() }

    val loadChunksTasks = mutableListOf<ForkJoinTask<*>>()
    // Each file with at least one remote chunk gets one task on netLoader. netLoader can be shut
    // down only after these joins, because it is reused here.
    for ((fileInfo, dividedFileChunkMappings) in nonEmptyFileChunkMappings) {
      loadChunksTasks.add(
        netLoader.submit(
          NetFileTask(
            fileInfo,
            dividedFileChunkMappings,
            chunkHashToChunk,
            releaseGetter,
            outputPath
          )
        )
      )
    }
    loadChunksTasks.forEach { it.join() }
    netLoader.shutdown()

    println("${decryptString(-1920292572, 1920280037, key.toInt())}${(currentTime(key) - startTime) / 1000f}")
    startTime = currentTime(key)

    // Every file in the block map gets a copy task, including files that had no remote chunks.
    val writeFilesNet = ForkJoinPool(WRITE_PARALLELISM)
    val writeFileTasks = mutableListOf<ForkJoinTask<*>>()
    for (fileInfo in dirBlockMap.fileInfos) {
      writeFileTasks.add(
        writeFilesNet.submit(
          CopyChunksFromFileTask(
            localDirs,
            dirBlockMap,
            oldDirMappings,
            fileInfo,
            outputPath
          )
        )
      )
    }
    writeFileTasks.forEach { it.join() }
    writeFilesNet.shutdown()

    println("${decryptString(-1920292571, -1920282573, key.toInt())}${(currentTime(key) - startTime) / 1000f}")
  }

  /**
   * Holds the string tables and the helpers that merge and getSizes use for text, clock reads and
   * reflective calls.
   */
  private companion object {
    // Per-position masks used when the packed string table is unpacked
    private val SEGMENT_MASKS = intArrayOf(49, 65, 33, 126, 20, 127, 70)

    // Key offsets selected by the low byte of the first character of an encrypted string
    private val KEY_OFFSETS = intArrayOf(
      62, 224, 77, 40, 117, 36, 90, 197, 1, 171,
      212, 159, 8, 148, 126, 127, 164, 208, 14, 89,
      30, 175, 27, 50, 11, 153, 103, 53, 110, 119,
      105, 234, 157, 51, 135, 149, 128, 102, 210, 219,
      72, 229, 67, 246, 181, 10, 228, 32, 45, 195,
      101, 218, 131, 144, 150, 46, 99, 192, 187, 185,
      12, 95, 143, 74, 2, 100, 120, 23, 37, 221,
      85, 142, 251, 213, 156, 6, 19, 94, 5, 248,
      169, 41, 184, 47, 227, 207, 33, 3, 0, 124,
      123, 242, 166, 217, 24, 54, 140, 42, 87, 196,
      84, 203, 239, 118, 190, 80, 18, 177, 245, 205,
      71, 223, 125, 243, 138, 209, 73, 170, 122, 63,
      141, 200, 115, 230, 112, 198, 92, 111, 168, 214,
      199, 216, 28, 65, 146, 75, 109, 172, 97, 194,
      52, 254, 180, 26, 215, 96, 91, 66, 4, 173,
      191, 249, 48, 132, 189, 113, 162, 147, 38, 151,
      204, 9, 255, 222, 235, 31, 253, 182, 82, 237,
      226, 59, 78, 202, 250, 83, 76, 136, 145, 107,
      43, 35, 106, 206, 137, 116, 155, 16, 129, 232,
      225, 7, 174, 152, 220, 58, 186, 22, 130, 39,
      133, 176, 139, 241, 179, 211, 93, 57, 193, 20,
      252, 15, 44, 165, 183, 79, 25, 134, 233, 98,
      163, 69, 17, 49, 114, 64, 56, 178, 21, 247,
      88, 29, 236, 13, 161, 231, 60, 68, 86, 55,
      34, 244, 70, 160, 154, 188, 240, 121, 201, 158,
      238, 167, 104, 81, 61, 108
    )

    /**
     * encryptedStrings and decryptedStrings are indexed alike, and decryptedStrings acts as the
     * cache for decryptString.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var dataLength = "".length
      var segmentLength = '\t'.code
      var position = -1
      var xorKey = 116
      var lastBlock = false
      while (true) {
        if (dataLength == 0) break
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the block key combined with a mask chosen by its position
          // modulo 7.
          chars[index] = (chars[index].code xor (xorKey xor SEGMENT_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (lastBlock) {
          break
        }
        // Second block of packed strings, unpacked with another key
        data = ""
        dataLength = "".length
        segmentLength = '\r'.code
        position = -1
        xorKey = 46
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(18)
    }

    // Decrypts a string of the table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Combines id, key and a constant, then keeps the low 16 bits as the table index.
      val index = (id xor key xor 0x67f5) and 0xffff
      if (decryptedStrings[index] == null) {
        // A missing table entry returns "" and nothing is cached.
        val chars = encryptedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first stored character selects an offset from KEY_OFFSETS.
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Both starting keys come from seed xor key minus the offset, wrapped into 0..255. For
        // example, a low byte of 10 with offset 62 gives -52, and adding 256 gives 204.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses the second byte of the mixed value.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by three bits within a byte, then mixes in the just-decoded
            // character. Even and odd positions each carry their own running key.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and storing the result means later calls with the same index skip the loop.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    // Calls a method resolved at run time and rethrows what the called method threw
    private fun invokeResolved(target: Any?, arguments: Array<out Any?>, method: Method): Any? {
      try {
        // A null target suits the static methods these callers pass.
        return method.invoke(target, *arguments)
      } catch (e: InvocationTargetException) {
        // Unwraps the reflection wrapper so callers see the invoked method's own exception.
        throw e.targetException
      }
    }

    // Reads the clock through a method resolved at run time
    private fun currentTime(key: Long): Long =
      invokeResolved(
        null,
        ClockAccess.emptyArguments(),
        ClockAccess.resolveMethod(-3485702479803286976L, key)
      ) as Long
  }

}
