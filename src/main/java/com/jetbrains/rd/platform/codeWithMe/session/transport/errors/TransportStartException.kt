/*
 * Declares a plain Exception subclass whose only state is its message.
 */
package com.jetbrains.rd.platform.codeWithMe.session.transport.errors

class TransportStartException(message: String) : Exception(message)
