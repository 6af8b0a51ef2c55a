package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/** Copies the remaining bytes out of the buffer, consuming them. */
fun ByteBuffer.copyRemaining(): ByteArray {
  // Afterwards the buffer has nothing remaining.
  val bytes = ByteArray(remaining())
  get(bytes)
  return bytes
}

/** Reads until [buffer] is full; false at end of stream. */
fun readAll(channel: ReadableByteChannel, buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    // A read of 0 bytes does not end the loop; only -1, the end of stream, does.
    if (channel.read(buffer) < 0) return false
  }
  return true
}

/** Writes until nothing remains in [buffer]; false if the channel takes nothing more. */
fun writeAll(channel: WritableByteChannel, buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    // A write of 0 counts as failure, so a partial write returns false; the buffer's position
    // shows how much went out.
    if (channel.write(buffer) <= 0) return false
  }
  return true
}
