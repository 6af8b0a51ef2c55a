package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.serialization.Serializable

/** Size of the blocks that the files of a directory are cut into. */
const val CHUNK_SIZE = 64 * 1024

/** A block of a file: its content hash, where it starts in the file and how long it is. */
@Serializable
data class Chunk(val hash: String, val offset: Long, val size: Int)

/** A file of a directory by its path relative to the directory, with its blocks in order. */
@Serializable
data class FileInfo(val name: String, val size: Long, val chunks: List<Chunk>)

@Serializable
data class DirBlockMap(val fileInfos: List<FileInfo>)

/**
 * [length] limits hashing to the filled part of a reused buffer; the hash is lowercase hex.
 */
private fun sha256(bytes: ByteArray, length: Int = bytes.size): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(bytes, 0, length)
    return HexFormat.of().formatHex(digest.digest())
}

/**
 * The path is made absolute and normalized first, so "x/./y" and "x/y" give the same hash.
 */
fun getPathHash(dir: String): String =
    sha256(Paths.get(dir).toAbsolutePath().normalize().toString().toByteArray(Charsets.UTF_8))

fun createDirBlockMap(dir: String): DirBlockMap {
    val root = File(dir)
    // Sorting by path makes the file order the same on every walk of the same tree.
    val fileInfos = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
        val chunks = mutableListOf<Chunk>()
        // One buffer per file is reused for each block; only its first [read] bytes are hashed.
        val buffer = ByteArray(CHUNK_SIZE)
        var offset = 0L
        file.inputStream().use { input ->
            while (true) {
                // readNBytes fills the buffer unless the file ends, so every block but the last is
                // CHUNK_SIZE long; e.g. a 150000-byte file gives blocks of 65536, 65536 and 18928.
                val read = input.readNBytes(buffer, 0, CHUNK_SIZE)
                // A read of 0 means end of file; an empty file gets no chunks and size 0.
                if (read == 0) {
                    break
                }
                chunks.add(Chunk(sha256(buffer, read), offset, read))
                offset += read
            }
        }
        // [offset] now equals the file's size, and the relative path uses '/' on every platform.
        FileInfo(file.relativeTo(root).invariantSeparatorsPath, offset, chunks)
    }.toList()
    return DirBlockMap(fileInfos)
}

/** Where each chunk of the local directories lies: its hash to the file that holds it and the chunk there. */
fun Map<String, DirBlockMap>.createLocalBlockMaps(): Map<String, Pair<File, Chunk>> {
    val mappings = HashMap<String, Pair<File, Chunk>>()
    for ((dir, blockMap) in this) {
        for (fileInfo in blockMap.fileInfos) {
            for (chunk in fileInfo.chunks) {
                // putIfAbsent keeps the first file found for a hash, in this map's iteration
                // order.
                mappings.putIfAbsent(chunk.hash, Pair(File(dir, fileInfo.name), chunk))
            }
        }
    }
    return mappings
}

/** The chunks of [fileInfo] that no local directory holds: these are fetched from the release. */
@Suppress("UNUSED_PARAMETER")
fun findRemoteChunks(
    dirBlockMap: DirBlockMap,
    fileInfo: FileInfo,
    oldDirMappings: Map<String, Pair<File, Chunk>>
): MutableList<Chunk> = fileInfo.chunks.filterTo(mutableListOf()) { !oldDirMappings.containsKey(it.hash) }
