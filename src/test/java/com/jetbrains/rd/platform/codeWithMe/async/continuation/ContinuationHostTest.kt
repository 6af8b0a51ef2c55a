/*
 * Checks that ContinuationHost.run returns the block's value both when the block suspends first
 * through yield and when it returns at once. It also checks that an exception raised after
 * resuming reaches the caller of run.
 */
package com.jetbrains.rd.platform.codeWithMe.async.continuation

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

@Timeout(10)
class ContinuationHostTest {
  @Test
  fun `the host returns the value of the wrapped call, suspended or not, and rethrows its failure`() = runBlocking {
    assertEquals("resumed", ContinuationHost { yield(); "resumed" }.run())
    assertEquals("direct", ContinuationHost { "direct" }.run())
    // assertThrows takes a non-suspending lambda, so run needs its own runBlocking here.
    assertThrows<IllegalStateException> { runBlocking { ContinuationHost { yield(); error("failed") }.run() } }
    // Without this, runBlocking would return the caught exception and the test method would not
    // return void, which JUnit Jupiter requires of @Test methods.
    Unit
  }
}
