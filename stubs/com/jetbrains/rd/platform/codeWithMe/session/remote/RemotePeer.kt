// Stand-in for the remote side of a transport (not in this code): it accepts on loopback, reads the
// transport-type frame, answers a CheckResponse, then hands every further frame to [onFrame].
package com.jetbrains.rd.platform.codeWithMe.session.remote

import com.jetbrains.rd.platform.codeWithMe.channel.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.session.protocol.frames.CheckResponse
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.TransportTypeFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread

class RemotePeer(lifetime: Lifetime, port: Int, refuse: Boolean = false, onFrame: (Frame) -> Unit = {}) {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
  val port: Int = (server.localAddress as InetSocketAddress).port

  init {
    lifetime.onTermination { server.close() }
    thread(isDaemon = true, name = "remote peer $port") {
      while (true) {
        val socket = try { server.accept() } catch (e: IOException) { break }
        lifetime.onTermination { socket.close() }
        val frames = FrameChannel(lifetime, "remote peer $port", socket)
        if (runBlocking { frames.receive() } !is TransportTypeFrame) {
          socket.close()
          continue
        }
        frames.send(CheckResponse(!refuse))
        frames.adviseFrames(lifetime, onFrame)
        frames.start()
      }
    }
  }
}
