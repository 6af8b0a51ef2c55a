// Stand-in for the IDE platform's registry: integer settings read from system properties, 0 when unset.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun intValue(key: String): Int = Integer.getInteger(key, 0)
}
