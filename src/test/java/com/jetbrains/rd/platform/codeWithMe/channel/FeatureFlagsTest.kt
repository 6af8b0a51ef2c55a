/*
 * Checks that FeatureFlags built with argument 200 has not completed switchedOff after 50 ms but
 * completes it later. It also checks that the flag flow then yields false as its first value.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(10)
class FeatureFlagsTest {
  @Test
  fun `the flag switches off after the delay and the waiting lambda sees only the false value`() = runBlocking {
    val flags = FeatureFlags(this, 200)
    delay(50)
    assertFalse(flags.switchedOff.isCompleted)
    flags.switchedOff.join()
    assertEquals(false, FeatureFlags.getFlow(flags).first())
  }
}
