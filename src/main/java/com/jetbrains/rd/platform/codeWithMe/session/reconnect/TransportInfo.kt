package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.channel.FrameTransport
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.atomic.AtomicInteger

/** An open transport: its frames go over [channel], and ending [lifetime] closes it. */
class TransportInfo(
  val name: String,
  val type: TransportType,
  val channel: FrameTransport,
  val lifetime: LifetimeDefinition,
) {
  /**
   * Stays -1 until setAttempt is called; toString shows e.g. "direct (QUIC, attempt 2)".
   */
  private val attempt = AtomicInteger(-1)

  fun setAttempt(attempt: Int) = this.attempt.set(attempt)

  override fun toString(): String = "$name (${type.displayName}, attempt ${attempt.get()})"
}
