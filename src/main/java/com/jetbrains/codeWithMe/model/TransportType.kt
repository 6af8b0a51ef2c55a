/*
 * The transports a session can use, each with the name shown for it.
 */
package com.jetbrains.codeWithMe.model

enum class TransportType(val displayName: String) {
  Socket("Socket"),
  Quic("QUIC"),
}
