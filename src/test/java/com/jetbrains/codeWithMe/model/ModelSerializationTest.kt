/*
 * Round-trips four model data classes through kotlinx.serialization JSON, passing every
 * constructor argument, including nested objects, sets, lists, a map and URIs. Because
 * assertEquals compares with equals, any field that is dropped or altered on the way out or back
 * makes the test fail.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * This lets the test compile against declarations deprecated at error level.
 */
@Suppress("DEPRECATION_ERROR")
@Timeout(10)
class ModelSerializationTest {
  private val a = Artifact("a")
  private val f = setOf(Feature("f"))
  private val e = listOf(Entry("e"))

  /**
   * reified T lets encodeToString and decodeFromString pick the serializer for the argument's
   * static type.
   */
  private inline fun <reified T> roundTrip(value: T) =
    assertEquals(value, Json.decodeFromString<T>(Json.encodeToString(value)))

  @Test
  fun `data classes round-trip through JSON with every field set`() {
    roundTrip(ClientDistribution("n", "1", "u", "cu", "ju", f, e, "jt", "ct"))
    roundTrip(ConnectionInfo("n", "t", URI("tcp://127.0.0.1:1"), URI("http://h/p?q=1"), Credentials("c"), f, "l", e, 1, a))
    roundTrip(ProductInfo("p", "1", a, a, "b", "cu", "jv", "ju", Platform("p"), listOf(a), a, Extension("x"), f, "iv", "ib", a))
    roundTrip(
      SessionConfig("t", "u", SourceType("s"), "st", "d", a, a, true, listOf(a), a, Extension("x"), f, true, "au", mapOf("h" to "v"), "tk", false)
    )
  }
}
