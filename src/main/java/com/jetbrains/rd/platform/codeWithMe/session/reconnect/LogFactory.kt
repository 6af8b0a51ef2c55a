/*
 * Shares the logger of the TransportManager category across the reconnect package.
 */
package com.jetbrains.rd.platform.codeWithMe.session.reconnect

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal object LogFactory {
  val logger: Logger = logger<TransportManager>()
}
