package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The values of [flow] collected through [BooleanFilterCollector]: only the false ones. */
internal class FlowAdapter<T>(private val flow: Flow<T>) : Flow<T> {
  override suspend fun collect(collector: FlowCollector<T>) {
    // Every collect call wraps its own downstream collector and collects [flow] again.
    flow.collect(BooleanFilterCollector(collector))
  }
}
