// Stand-in for the protocol framework's model property: the value is set at once, its advisers are
// told on the protocol scheduler, as of a value from the other side.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.deliver
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.OptProperty

class RdOptionalProperty<T : Any>(private val owner: IRdDynamic) : OptProperty<T>() {
  /**
   * In this stub even a local set reaches advisers later on the protocol scheduler, unlike the
   * real property, which tells them at once.
   */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) =
    super.advise(lifetime) { value -> owner.deliver { if (lifetime.isAlive) handler(value) } }
}
