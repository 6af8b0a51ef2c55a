// Stand-in for the IDE platform's container helpers.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic
  fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()
}
