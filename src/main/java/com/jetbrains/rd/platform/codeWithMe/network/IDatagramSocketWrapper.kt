package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * Several handlers may be advised for one address, and each gets every packet from it.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /** Calls [handler] with every packet received from [address] until [lifetime] ends. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)
}
