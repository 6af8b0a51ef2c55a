package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.RecursiveAction

/** Gives the output file of [fileInfo] its final size. */
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    // Truncates or extends the file to fileInfo.size, keeping any content below that size.
    RandomAccessFile(File(outputPath, fileInfo.name), "rw").use { it.setLength(fileInfo.size) }
  }
}

/** Fetches [chunks] of [fileInfo] from the release, each by its hash, and writes them in place. */
class NetFileTask(
  private val fileInfo: FileInfo,
  private val chunks: List<Chunk>,
  private val chunkHashToChunk: Map<String, Chunk>,
  private val releaseGetter: ReleaseGetter,
  private val outputPath: String
) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(File(outputPath, fileInfo.name), "rw").use { file ->
      for (chunk in chunks) {
        // The release file is named by the chunk's hash; a hash missing from [chunkHashToChunk]
        // throws NoSuchElementException.
        val bytes = releaseGetter.download(chunkHashToChunk.getValue(chunk.hash).hash)
        // Each chunk is written at its own offset, so the order of [chunks] does not matter.
        file.seek(chunk.offset)
        file.write(bytes)
      }
    }
  }
}

/** Copies the chunks of [fileInfo] that a local directory holds into the output file. */
@Suppress("UNUSED_PARAMETER")
class CopyChunksFromFileTask(
  localDirs: Map<String, DirBlockMap>,
  dirBlockMap: DirBlockMap,
  private val oldDirMappings: Map<String, Pair<File, Chunk>>,
  private val fileInfo: FileInfo,
  private val outputPath: String
) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(File(outputPath, fileInfo.name), "rw").use { file ->
      for (chunk in fileInfo.chunks) {
        // Chunks with no local copy are skipped and left as they are in the output.
        val (source, localChunk) = oldDirMappings[chunk.hash] ?: continue
        // The local chunk has the same hash, so its size is the length to copy; readFully throws
        // EOFException if the source file is shorter.
        val bytes = ByteArray(localChunk.size)
        RandomAccessFile(source, "r").use {
          it.seek(localChunk.offset)
          it.readFully(bytes)
        }
        file.seek(chunk.offset)
        file.write(bytes)
      }
    }
  }
}
