// Stand-in for the IDE platform's logger (com.intellij.openapi.diagnostic): writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String?) = delegate.log(Level.FINEST, message)
  fun debug(message: String?, t: Throwable? = null) = delegate.log(Level.FINE, message, t)
  fun info(message: String?, t: Throwable? = null) = delegate.log(Level.INFO, message, t)
  fun warn(message: String?, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  /**
   * Under the platform's test logger factory, error throws an AssertionError; this stub only logs
   * at SEVERE.
   */
  fun error(message: String?, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)
  fun warn(t: Throwable) = warn(t.message, t)
  fun error(t: Throwable) = error(t.message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = getInstance(category.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
