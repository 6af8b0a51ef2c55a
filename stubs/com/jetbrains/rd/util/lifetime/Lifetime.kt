// Stand-in for the protocol framework's lifetimes: a lifetime runs its termination actions,
// newest first, once it is terminated; a nested lifetime ends with its parent.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var alive = true

  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    synchronized(actions) {
      if (!alive) return false
      actions.add(action)
      return true
    }
  }

  /** Runs [action] when the lifetime ends, or at once when it has ended already. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    onTermination { nested.terminate() }
    return nested
  }

  /** Runs [opening] while alive and [terminationAction] when the lifetime ends; null once ended. */
  fun <T : Any> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  internal fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (t: Throwable) {
        java.util.logging.Logger.getLogger(Lifetime::class.java.name).log(java.util.logging.Level.WARNING, "termination action failed", t)
      }
    }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateActions()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
