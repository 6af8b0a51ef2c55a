/*
 * Declares the Transport2 contract, which combines a name, a SynchronizedProperty connection state
 * and a ByteChannel. It also provides a shared logger and describeStateChange, which renders a
 * null previous state as "none".
 */
package com.jetbrains.rd.platform.codeWithMe.socket

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.async.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.async.SynchronizedProperty
import java.nio.channels.ByteChannel

/** A byte transport with the state of its connection. */
interface Transport2 {
  val name: String
  val connected: SynchronizedProperty
  val byteChannel: ByteChannel
}

internal val LOG = logger<Transport2>()

fun describeStateChange(prev: ConnectionState?, current: ConnectionState): String =
  "connection state: ${prev ?: "none"} -> $current"
