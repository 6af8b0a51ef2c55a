package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import net.jpountz.lz4.LZ4Factory

private val decompressor = LZ4Factory.fastestInstance().safeDecompressor()

/** Unpacks the LZ4 block [src] into [dst], which has the exact unpacked size. */
fun decompress(src: ByteArray, dst: ByteArray) {
  // The safe decompressor checks bounds and throws LZ4Exception on malformed input or when [dst]
  // is too small.
  decompressor.decompress(src, dst)
}
