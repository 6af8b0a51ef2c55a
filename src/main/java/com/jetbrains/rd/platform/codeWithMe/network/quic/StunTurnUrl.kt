package com.jetbrains.rd.platform.codeWithMe.network.quic

/** A STUN or TURN server; without a port the protocol's default port is used. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol { STUN, TURN }

  /**
   * Falls back to 3478 for both STUN and TURN when no port is given.
   */
  val portNotNull: Int get() = port ?: DEFAULT_PORT

  companion object {
    const val DEFAULT_PORT = 3478
  }
}
