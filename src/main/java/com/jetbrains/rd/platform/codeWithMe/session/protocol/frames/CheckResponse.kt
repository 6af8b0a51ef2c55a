package com.jetbrains.rd.platform.codeWithMe.session.protocol.frames

import com.jetbrains.rd.platform.codeWithMe.transport.channel.frame.Frame

/** The peer's answer to the transport-type frame: whether it takes this transport. */
class CheckResponse(val succeeded: Boolean) : Frame(CHECK_RESPONSE, byteArrayOf(if (succeeded) 1 else 0))
