package com.jetbrains.rd.platform.codeWithMe.transport.channel.frame

import com.jetbrains.codeWithMe.model.TransportType
import java.nio.ByteBuffer

/** A frame of the transport: [buffer] is its encoded body, a kind tag followed by the payload. */
abstract class Frame(kind: Byte, payload: ByteArray) {
  /**
   * The body is one kind byte plus the payload, so a 5-byte payload gives 6 bytes; `flip` readies
   * it for reading from 0.
   */
  val buffer: ByteBuffer = ByteBuffer.allocate(1 + payload.size).put(kind).put(payload).flip()

  companion object {
    // These tags are what `FrameCodec.decode` reads back, so changing one breaks decoding of
    // frames from the other side.
    internal const val DATA: Byte = 0
    internal const val TRANSPORT_TYPE: Byte = 1
    internal const val CHECK_RESPONSE: Byte = 2
  }
}

class DataFrame(val bytes: ByteArray) : Frame(DATA, bytes)

/**
 * The enum constant's name travels as UTF-8 and is read back with `valueOf`, so renaming a
 * constant breaks decoding.
 */
class TransportTypeFrame(val type: TransportType) : Frame(TRANSPORT_TYPE, type.name.toByteArray(Charsets.UTF_8))
