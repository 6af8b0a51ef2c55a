package com.jetbrains.rd.platform.codeWithMe.channel

import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

/** Sends and receives whole frames: either [receive] one by one, or [start] the reader and advise. */
interface FrameTransport {
    fun send(frame: Frame)

    fun adviseFrames(lifetime: Lifetime, handler: (Frame) -> Unit)

    fun adviseErrors(lifetime: Lifetime, handler: (Throwable) -> Unit)

    fun start()

    suspend fun receive(): Frame?
}
