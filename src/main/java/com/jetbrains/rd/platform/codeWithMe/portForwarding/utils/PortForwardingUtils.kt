package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.reactive.IScheduler
import java.net.InetSocketAddress
import java.util.Collections
import java.util.WeakHashMap

fun RdPortState.readable(): String =
  "$state ${socketAddress?.let { "${it.host}:${it.port}" } ?: "(no address)"}" + (errorMessage?.let { ": $it" } ?: "")

/**
 * Uses the numeric IP, not the host name; an unresolved address has no address and throws
 * NullPointerException here.
 */
fun InetSocketAddress.toRdSocketAddress(): RdSocketAddress = RdSocketAddress(address.hostAddress, port)

fun RdSocketAddress.toSocketAddress(): InetSocketAddress = InetSocketAddress(host, port)

/**
 * Weak keys let a connection that is no longer referenced drop its scheduler; the map is
 * synchronized for use from several threads.
 */
private val connectionSchedulers: MutableMap<RdConnection, IScheduler> = Collections.synchronizedMap(WeakHashMap())

/**
 * The scheduler that takes the connection's signals as they come from the other side. Both sides share
 * the model in this process, so a signal reaches its handlers where it is fired; the scheduler is kept
 * for the connection until it is replaced.
 */
var RdConnection.scheduler: IScheduler
  get() = connectionSchedulers[this] ?: error("No scheduler for connection $connectionId")
  /**
   * Without this name the setter would clash on the JVM with setScheduler below.
   */
  @JvmName("assignScheduler")
  set(value) {
    connectionSchedulers[this] = value
  }

fun RdConnection.setScheduler(scheduler: IScheduler) {
  this.scheduler = scheduler
}
