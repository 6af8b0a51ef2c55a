// Stand-in for the platform's application services: one instance of each service class, made on first use.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

inline fun <reified T : Any> service(): T = Services.get(T::class.java)

object Services {
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> get(serviceClass: Class<T>): T =
    serviceClass.cast(instances.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}
