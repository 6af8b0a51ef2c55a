// Stand-in for the protocol framework's reactive primitives. There is no wire: a signal's fire
// calls its handlers in this process, a property keeps a value and tells its advisers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

enum class ExecutionOrder { Sequential, OutOfOrder }

interface IScheduler {
  val isActive: Boolean
  fun queue(action: () -> Unit)
  fun invokeOrQueue(action: () -> Unit) = if (isActive) action() else queue(action)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry: (T) -> Unit = { handler(it) }
    if (lifetime.onTerminationIfAlive { handlers.remove(entry) }) handlers.add(entry)
  }
}

fun <T> ISource<T>.adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
  advise(lifetime) { value -> scheduler.queue { handler(value) } }

/** A property: advisers get the current value at once, then every changed value. */
open class Property<T>(initial: T) : ISource<T> {
  private val changes = Signal<T>()

  @Volatile
  private var current: T = initial

  var value: T
    get() = current
    set(newValue) = set(newValue)

  fun set(newValue: T) {
    synchronized(changes) {
      if (current == newValue) return
      current = newValue
    }
    changes.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that may have no value yet; advisers are told only of values. */
open class OptProperty<T : Any> : ISource<T> {
  private val property = Property<T?>(null)

  val valueOrNull: T? get() = property.value

  fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) =
    property.advise(lifetime) { if (it != null) handler(it) }
}

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

val <T : Any> OptProperty<T>.valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("property has no value")

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just<T>)?.value
}

/** Advises with the previous value: [Maybe.None] for the first one. */
fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe.Just(cur)
  }
}
