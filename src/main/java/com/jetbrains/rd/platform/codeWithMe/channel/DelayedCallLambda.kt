/*
 * Suspend lambda object that, when invoked, ignores its scope and calls FeatureFlags.runDelayed
 * with the stored flags and delay.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import kotlinx.coroutines.CoroutineScope

internal class DelayedCallLambda(
    private val featureFlags: FeatureFlags,
    private val delayMillis: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(coroutineScope: CoroutineScope) {
    FeatureFlags.runDelayed(this.featureFlags, this.delayMillis)
  }
}
