/*
 * Suspend lambda that waits for the flags' first flow value, then discards it.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class FirstValueLambda(private val featureFlags: FeatureFlags) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    val flow = FeatureFlags.getFlow(this.featureFlags)
    // Throws NoSuchElementException if the flow completes without emitting.
    FlowAdapter(flow).first()
  }
}
