/*
 * Declares an interface whose only member is a read-only name.
 */
package com.jetbrains.rd.platform.codeWithMe.socket

interface ChannelLike {
  val name: String
}
