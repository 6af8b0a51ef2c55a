/*
 * A daemon receiver thread copies each incoming packet and hands it to the handlers registered for
 * its sender address. Sends go straight to the socket from the caller's thread. Ending the
 * lifetime closes the socket, which unblocks receive and ends the thread before it is joined.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Receives on its own thread and hands each packet to the handlers advised for its sender; closed when [lifetime] ends. */
class DatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  private val logger = Logger.getInstance(javaClass)
  private val handlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()

  override val localAddress: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    val receiver = thread(isDaemon = true, name = "Datagram receiver on $localAddress") { receive() }
    lifetime.onTermination {
      socket.close()
      ThreadUtil.gracefullyJoinThread(receiver)
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // An emptied list stays in the map after its last handler is removed.
    handlers.computeIfAbsent(address) { CopyOnWriteArrayList() }.add(handler)
    lifetime.onTermination { handlers[address]?.remove(handler) }
  }

  private fun receive() {
    // One 64 KiB buffer is reused for every packet, enough for the largest UDP payload.
    val packet = DatagramPacket(ByteArray(65536), 65536)
    while (!socket.isClosed) {
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        // A close from the lifetime also lands here; only a failure on an open socket is logged.
        if (!socket.isClosed) logger.warn("Receiving on $localAddress failed: ${e.message}", e)
        return
      }
      // Copied because the next receive overwrites the shared buffer.
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      handlers[packet.socketAddress as InetSocketAddress]?.forEach { handler ->
        runCatching { handler(bytes) }.onFailure { logger.warn("Handling a packet from ${packet.socketAddress} failed: ${it.message}", it) }
      }
      // receive shrinks the packet length to the last datagram's size; this restores the full
      // buffer.
      packet.setLength(packet.data.size)
    }
  }
}
