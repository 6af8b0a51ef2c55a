// Stand-in for the protocol framework's default error logger.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

class RdErrorLogger internal constructor(internal val delegate: Logger)

object RdDefaultErrorLoggerHolder {
  @get:JvmName("defaultErrorLogger")
  val defaultErrorLogger = RdErrorLogger(Logger.getInstance("com.jetbrains.rd.util.RdDefaultErrorLogger"))

  fun getDefaultErrorLogger(): RdErrorLogger = defaultErrorLogger
}

fun RdErrorLogger.error(message: String?, throwable: Throwable? = null) = delegate.error(message, throwable)
