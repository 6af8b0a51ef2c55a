/*
 * Named timeout settings for opening a session: connecting gets 30 seconds by default and the
 * handshake gets 10.
 */
package com.jetbrains.rd.platform.codeWithMe.common.config.registry

import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.TimeoutSetting
import kotlin.time.Duration.Companion.seconds

object SessionTimeouts {
  val connectTimeout = TimeoutSetting("connectTimeout", 30.seconds)
  val handshakeTimeout = TimeoutSetting("handshakeTimeout", 10.seconds)
}
