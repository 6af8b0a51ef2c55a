/*
 * Tests the block map code. Each test works in a fresh temporary directory with the same seeded
 * random content. The tests check that files are hashed chunk by chunk, that only the chunks of a
 * desired file missing locally are listed as remote, and that a file rebuilt from a release folder
 * plus local chunks equals the desired bytes. A last test checks LZ4 block decompression.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.io.File
import java.util.concurrent.ForkJoinPool
import kotlin.random.Random
import net.jpountz.lz4.LZ4Factory
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

@Timeout(30)
class BlockMapTest {
  @TempDir
  lateinit var tmp: File

  /**
   * Three full chunks plus 100 bytes gives four chunks, which the four-element comparison below
   * expects. Seed 7 makes every run hash the same bytes.
   */
  private val content = Random(7).nextBytes(3 * CHUNK_SIZE + 100)

  private fun dir(name: String, bytes: ByteArray): String {
    // Each file is placed under sub/, so the map's file names are relative paths such as
    // sub/a.bin.
    File(tmp, "$name/sub/a.bin").apply { parentFile.mkdirs() }.writeBytes(bytes)
    return File(tmp, name).path
  }

  /**
   * copyOf leaves content untouched. Incrementing byte CHUNK_SIZE + 5 alters only the second
   * chunk, and appending 3 bytes alters only the last.
   */
  private fun changed() = content.copyOf().also { it[CHUNK_SIZE + 5]++ } + byteArrayOf(1, 2, 3)

  @Test
  fun `same content gives same chunk hashes and a changed file a changed chunk`() {
    val a = createDirBlockMap(dir("a", content)).fileInfos.single()
    val b = createDirBlockMap(dir("b", content)).fileInfos.single()
    val c = createDirBlockMap(dir("c", changed())).fileInfos.single()
    assertEquals("sub/a.bin", a.name)
    assertEquals(a, b)
    // Chunks 0 and 2 keep their hashes, while chunks 1 and 3, the ones changed() altered, differ.
    assertEquals(listOf(true, false, true, false), a.chunks.zip(c.chunks) { x, y -> x.hash == y.hash })
    assertEquals(content.size + 3L, c.size)
    // Equal content in different directories gives different path hashes, so getPathHash depends
    // on the path.
    assertNotEquals(getPathHash(dir("a", content)), getPathHash(dir("b", content)))
  }

  @Test
  fun `remote and local chunks together rebuild the desired file`() {
    val local = dir("local", content)
    val desired = changed()
    val desiredMap = createDirBlockMap(dir("release-src", desired))
    val fileInfo = desiredMap.fileInfos.single()
    val release = File(tmp, "releases/1.0").apply { mkdirs() }
    // Each desired chunk is stored in releases/1.0 under a file named by its hash, and releasesUrl
    // then points ReleaseGetter at that folder as a file URI.
    for (chunk in fileInfo.chunks) {
      File(release, chunk.hash).writeBytes(desired.copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size))
    }
    ReleaseGetter.releasesUrl = File(tmp, "releases").toURI().toString()

    val localDirs = mapOf(local to createDirBlockMap(local))
    val oldDirMappings = localDirs.createLocalBlockMaps()
    val remote = findRemoteChunks(desiredMap, fileInfo, oldDirMappings)
    // Only the two altered chunks must be fetched; the other chunks are expected to come from the
    // local copy.
    assertEquals(listOf(fileInfo.chunks[1], fileInfo.chunks[3]), remote)

    val output = File(tmp, "out").path
    File(output, fileInfo.name).parentFile.mkdirs()
    val pool = ForkJoinPool(2)
    // invoke blocks until each task finishes, so the file is created first, then the remote chunks
    // are written, then the local chunks are copied.
    pool.invoke(CreateFileTask(fileInfo, output))
    pool.invoke(NetFileTask(fileInfo, remote, fileInfo.chunks.associateBy { it.hash }, ReleaseGetter(DesiredVersion("1.0")), output))
    pool.invoke(CopyChunksFromFileTask(localDirs, desiredMap, oldDirMappings, fileInfo, output))
    assertArrayEquals(desired, File(output, fileInfo.name).readBytes())
  }

  @Test
  fun `decompress undoes lz4 block compression`() {
    // Doubling the content gives LZ4 a repeat to compress. unpacked gets the original length
    // because the LZ4 block format does not store it.
    val data = content + content
    val packed = LZ4Factory.fastestInstance().fastCompressor().compress(data)
    val unpacked = ByteArray(data.size)
    decompress(packed, unpacked)
    assertArrayEquals(data, unpacked)
  }
}
