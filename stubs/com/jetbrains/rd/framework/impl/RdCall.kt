// Stand-in for the protocol framework's model call: the handler set by the answering side is run
// for each request and its result returned.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    if (lifetime.isNotAlive) throw CancellationException("the call's lifetime has ended")
    val handler = handler ?: throw IllegalStateException("no handler is set for the call")
    // In this stub the handler runs at once on the caller's thread, unlike the real call, which
    // answers on the other side.
    return handler(request)
  }
}
