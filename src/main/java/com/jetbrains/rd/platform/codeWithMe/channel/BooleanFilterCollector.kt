/*
 * Wraps a FlowCollector and filters which values reach it.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {

  // Passes on only the false values
  override suspend fun emit(value: T) {
    // Non-Boolean values throw ClassCastException; otherwise value is smart-cast to Boolean below.
    value as Boolean
    if (!value) {
      collector.emit(value)
    }
  }
}
