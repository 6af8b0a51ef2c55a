/*
 * Runs the host side of a socket-transport demo. It builds a peer whose callback completes a
 * future with the frame it receives, registers a SocketTransportCreator for the peer's port,
 * starts the transport, sends one DataFrame and prints what arrived. A single lifetime is passed
 * to the peer, the manager and the start call, and it is terminated in finally whether the
 * exchange succeeds or fails.
 */
package com.jetbrains.rd.platform.codeWithMe.session.reconnect.example

import com.jetbrains.rd.platform.codeWithMe.session.reconnect.TransportManager
import com.jetbrains.rd.platform.codeWithMe.session.remote.RemotePeer
import com.jetbrains.rd.platform.codeWithMe.session.transport.SocketTransportCreator
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.DataFrame
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.Frame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The host's part: starts the socket transport to a peer on loopback port `args[0]` (0: any) and sends one frame. */
fun main(args: Array<String>) {
  val lifetime = LifetimeDefinition()
  val received = CompletableFuture<Frame>()
  val peer = RemotePeer(lifetime, args.firstOrNull()?.toInt() ?: 0) { received.complete(it) }
  try {
    val transportManager = TransportManager(lifetime)
    transportManager.addCreator(SocketTransportCreator(peer.port))
    val transport = runBlocking { transportManager.start(lifetime) }
    println("transport ${transport.name}, type ${transport.type.displayName}")
    transport.channel.send(DataFrame("hello".toByteArray()))
    // This waits at most 10 seconds: get throws TimeoutException if the callback never completes
    // the future, and the cast throws if the received frame is not a DataFrame.
    val frame = received.get(10, TimeUnit.SECONDS) as DataFrame
    println("peer received: ${String(frame.bytes)}")
  }
  finally {
    lifetime.terminate()
  }
}
