package com.jetbrains.rd.platform.codeWithMe.transport.channel.frame

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.CheckResponse
import com.jetbrains.rd.platform.util.copyRemaining
import java.nio.ByteBuffer

class FrameCodec {
  fun encode(type: TransportType): Frame = TransportTypeFrame(type)

  companion object {
    val defaultInstance = FrameCodec()

    /** Decodes a frame body; the frame keeps its own copy, since [body] is reused for the next read. */
    fun decode(body: ByteBuffer): Frame {
      // An empty body throws `BufferUnderflowException` here; after this call the payload is the
      // remaining bytes.
      val kind = body.get()
      val payload = body.copyRemaining()
      return when (kind) {
        Frame.DATA -> DataFrame(payload)
        // An unknown name throws `IllegalArgumentException` from `valueOf`.
        Frame.TRANSPORT_TYPE -> TransportTypeFrame(TransportType.valueOf(String(payload, Charsets.UTF_8)))
        // `single` throws unless the payload is exactly one byte; any nonzero byte means true.
        Frame.CHECK_RESPONSE -> CheckResponse(payload.single() != 0.toByte())
        else -> throw IllegalArgumentException("unknown frame kind $kind")
      }
    }
  }
}
