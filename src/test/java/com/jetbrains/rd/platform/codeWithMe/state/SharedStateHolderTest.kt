/*
 * Checks SessionStateHolder. publishAll publishes states one at a time to a fresh holder on its
 * own scope and returns what the handler saw. Meanwhile, SEVERE records from the state package's
 * logger and exceptions from that scope gather in errors. The tests expect ConnectingState first,
 * then the published states in order, wrong transitions reported, Failed to be terminal, and a
 * throwing handler to end the scope with exit code -2.
 */
package com.jetbrains.rd.platform.codeWithMe.state

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

@Timeout(10)
class SharedStateHolderTest {
  companion object {
    val errors = mutableListOf<String>()
    private val log = Logger.getLogger("com.jetbrains.rd.platform.codeWithMe.state").apply {
      // Records stop at this handler and are not passed on to the parent handlers.
      useParentHandlers = false
      addHandler(object : Handler() {
        override fun publish(r: LogRecord) { if (r.level == Level.SEVERE) errors += r.message }
        override fun flush() {}
        override fun close() {}
      })
    }
  }

  /**
   * runBlocking runs every coroutine on one thread, so 20 yields let the holder's coroutines run
   * before the next state is published.
   */
  private suspend fun settle() = repeat(20) { yield() }

  /** Publishes [states] to a fresh holder; returns the states its handler saw. */
  private fun publishAll(vararg states: SessionState, check: suspend (SessionStateHolder) -> Unit = {}) = runBlocking {
    errors.clear()
    val seen = mutableListOf<SessionState>()
    val job = Job()
    // Job() has no parent, so the holder's failures go to the exception handler rather than
    // failing runBlocking. The cancel at the end stops the holder's coroutines.
    val scope = CoroutineScope(coroutineContext + job + CoroutineExceptionHandler { _, e -> errors += "thrown ${e.message}" })
    val holder = SessionStateHolder(scope, "[test]") { seen += it }
    settle()
    for (state in states) {
      holder.publish(state)
      settle()
    }
    check(holder)
    job.cancel()
    seen
  }

  @Test
  fun `published states reach the handler and the flows in order`() {
    val seen = publishAll(ConnectedState, ReadyState) { holder ->
      assertEquals(ReadyState, holder.awaitFirstState())
      assertEquals(ReadyState, holder.sharedStateFlow.first())
    }
    assertEquals(listOf(ConnectingState, ConnectedState, ReadyState), seen)
  }

  @Test
  fun `a throwing handler shuts the session down with -2`() = runBlocking {
    val job = Job()
    var cause: Throwable? = null
    job.invokeOnCompletion { cause = it }
    val holder = SessionStateHolder(CoroutineScope(coroutineContext + job), "[test]") {
      if (it == ConnectedState) throw IllegalStateException("boom")
    }
    holder.publish(ConnectedState)
    job.join()
    assertEquals("[test] Shut down with exit code -2: boom", cause?.message)
  }

  @Test
  fun `transition rules`() {
    assertEquals(listOf(ConnectingState, ConnectedState, ReadyState, BusyState, ConnectedState),
                 publishAll(ConnectedState, ReadyState, BusyState, ConnectedState))
    assertEquals(listOf<String>(), errors)

    // Ready straight after Connecting is counted once in errors but still reaches the handler.
    assertEquals(listOf(ConnectingState, ReadyState), publishAll(ReadyState))
    assertEquals(1, errors.size)

    // Connecting after Connected throws, and the Ready after it never reaches the handler.
    assertEquals(listOf(ConnectingState, ConnectedState), publishAll(ConnectedState, ConnectingState, ReadyState))
    assertTrue(errors.single().startsWith("thrown Cannot reconnect"))

    assertEquals(listOf(ConnectingState, ConnectedState, FailedState), publishAll(ConnectedState, FailedState, ReadyState))
    assertTrue(errors.single().contains("Failed state is terminal"))
  }
}
