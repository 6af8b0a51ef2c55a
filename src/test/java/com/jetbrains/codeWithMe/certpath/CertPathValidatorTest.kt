/*
 * Checks by reflection that CertPathValidator loads, which runs its static initializer, and that
 * its static version field reads as "". It also checks that the private concatBytes joins [1] and
 * [2] into [1, 2] in order.
 */
package com.jetbrains.codeWithMe.certpath

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(10)
class CertPathValidatorTest {
  @Test
  fun `loads with its empty table and looks up an empty string`() {
    val cls = Class.forName("com.jetbrains.codeWithMe.certpath.CertPathValidator")
    assertEquals("", cls.getField("version").get(null))
    val concat = cls.getDeclaredMethod("concatBytes", Collection::class.java).apply { isAccessible = true }
    assertArrayEquals(byteArrayOf(1, 2), concat.invoke(null, listOf(byteArrayOf(1), byteArrayOf(2))) as ByteArray)
  }
}
