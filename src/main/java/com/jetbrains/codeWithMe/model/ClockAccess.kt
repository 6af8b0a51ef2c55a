/*
 * Resolves reflective Method handles from a fixed table keyed by numeric id. Callers look one up
 * with resolveMethod, which ignores its second key, and pass an array from one of the argument
 * helpers when they invoke it.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method
import java.security.MessageDigest
import java.util.Base64

/** Methods that the callers invoke reflectively, resolved by the ids that the callers pass. */
object ClockAccess {
  private val currentTimeMillis: Method = System::class.java.getMethod("currentTimeMillis")

  /**
   * Three ids share the currentTimeMillis handle, and an id that is not here makes resolveMethod
   * throw NoSuchMethodException.
   */
  private val methods: Map<Long, Method> = mapOf(
    1644759487749071667L to currentTimeMillis,
    -4988562837741301979L to currentTimeMillis,
    -3485702479803286976L to currentTimeMillis,
    -3589025029339614216L to Base64::class.java.getMethod("getEncoder"),
    -3588851693407484992L to MessageDigest::class.java.getMethod("getInstance", String::class.java),
    -3588889239700480497L to MessageDigest::class.java.getMethod("digest", ByteArray::class.java),
  )

  @Suppress("UNUSED_PARAMETER")
  fun resolveMethod(id: Long, key: Long): Method = methods[id] ?: throw NoSuchMethodException("method id $id")

  fun invocationArguments(): Array<Any?> = emptyArray()

  fun emptyArguments(): Array<Any?> = emptyArray()

  fun arguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)
}
