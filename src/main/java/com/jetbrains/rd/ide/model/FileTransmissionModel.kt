package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal

/** File transfers between the two sides: the receiving side opens a session per request. */
class FileTransmissionModel(override val protocol: Protocol) : IRdDynamic {
  /**
   * Keys compare both name and uuid, so two requests for the same name with different uuids get
   * separate sessions.
   */
  val sessions = RdMap<FileTransmissionRequest, FileTransmissionSession>(this)
  val experimentalMode = RdOptionalProperty<Boolean>(this)
  /**
   * These sizes are in kilobytes and have no value until one side sets them.
   */
  val chunkSizeKB = RdOptionalProperty<Int>(this)
  val packetSizeKB = RdOptionalProperty<Int>(this)
  val ackSizeKB = RdOptionalProperty<Int>(this)

  /** Asks the other side for the file at a path; it answers with the request it sends the file under, or null. */
  val fetchFile = RdCall<String, FileTransmissionRequest?>()
}

/**
 * Equal only when both name and uuid match, which is what the session map relies on.
 */
data class FileTransmissionRequest(val name: String, val uuid: String)

/** The sending side fires [chunk]s; the receiver fires [ack] per chunk, or sets [ackLength] in experimental mode. */
class FileTransmissionSession : RdBindableBase() {
  val chunk = RdSignal<FileTransmissionChunk>(this)
  val ack = RdSignal<Unit>(this)
  val ackLength = RdOptionalProperty<Long>(this)
}

class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?)
