// Stand-in for the protocol framework's viewable list: a view runs its handler for every entry with a
// lifetime of its own, nested in the view's lifetime, that ends when the entry leaves the list.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ViewableList<T> {
  private class View<T>(val lifetime: Lifetime, val handler: (Lifetime, Int, T) -> Unit) {
    val entries = ArrayList<LifetimeDefinition>()
  }

  private val items = ArrayList<T>()
  private val views = ArrayList<View<T>>()

  @Synchronized
  fun add(element: T): Boolean {
    items.add(element)
    views.forEach { show(it, items.size - 1, element) }
    return true
  }

  @Synchronized
  fun remove(element: T): Boolean {
    val index = items.indexOf(element)
    if (index < 0) return false
    items.removeAt(index)
    views.forEach { it.entries.removeAt(index).terminate() }
    return true
  }

  @Synchronized
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val view = View(lifetime, handler)
    if (!lifetime.onTerminationIfAlive { synchronized(this) { views.remove(view) } }) return
    views.add(view)
    items.forEachIndexed { index, element -> show(view, index, element) }
  }

  private fun show(view: View<T>, index: Int, element: T) {
    val entry = view.lifetime.createNested()
    view.entries.add(entry)
    view.handler(entry.lifetime, index, element)
  }
}
