// Stand-in for the protocol framework's model map: a viewable map that binds the values put in it.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdBindableBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class RdMap<K : Any, V : Any>(private val owner: IRdDynamic) : IRdDynamic {
  private val entries = LinkedHashMap<K, V>()
  private val views = ArrayList<View>()

  override val protocol: Protocol? get() = owner.protocol

  private inner class View(val lifetime: Lifetime, val handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()

    fun add(key: K, value: V) {
      val entryLifetime = lifetime.createNested()
      entryLifetimes[key] = entryLifetime
      handler(entryLifetime, key, value)
    }

    fun end(key: K) = entryLifetimes.remove(key)?.terminate()
  }

  /** Puts [value], ending the entry's old value in every view. */
  @Synchronized
  fun put(key: K, value: V): V? {
    (value as? RdBindableBase)?.parent = this
    val old = entries.put(key, value)
    for (view in views.toList()) {
      view.end(key)
      view.add(key, value)
    }
    return old
  }

  @Synchronized
  fun remove(key: K): V? {
    if (!entries.containsKey(key)) return null
    views.toList().forEach { it.end(key) }
    return entries.remove(key)
  }

  /** Runs [handler] for every entry, now and later, with a lifetime that ends when the entry goes. */
  @Synchronized
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val view = View(lifetime, handler)
    if (!lifetime.onTerminationIfAlive { synchronized(this) { views.remove(view) } }) return
    views.add(view)
    entries.toList().forEach { (key, value) -> view.add(key, value) }
  }
}
