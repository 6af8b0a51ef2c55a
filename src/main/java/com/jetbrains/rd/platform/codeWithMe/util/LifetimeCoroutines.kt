package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.platform.codeWithMe.common.PlatformCoroutines
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Launches [block]; when the lifetime ends, [onSoftCancel] gets the job to stop it,
 * and the ending waits for the job at most [timeout].
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  onSoftCancel: (Job) -> Unit,
  dispatcher: CoroutineDispatcher,
  block: suspend () -> Unit,
): Job {
  // The job runs in the platform scope, not the lifetime, so only the termination callback below
  // stops it.
  val job = PlatformCoroutines.getInstance().scope.launch(dispatcher + CoroutineName(name)) { block() }
  onTermination {
    onSoftCancel(job)
    // Blocks the ending thread for at most `timeout`; if the job is still running by then,
    // termination carries on without it.
    runBlocking { withTimeoutOrNull(timeout) { job.join() } }
  }
  return job
}
