// Stand-in for the platform's persisted state beans: a state holds named stored properties, each with its default.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface StoredProperty<T> {
  val name: String?

  fun isEqualToDefault(): Boolean
}

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<Any>>()

  fun __getProperties(): List<StoredProperty<Any>> = properties

  @Suppress("UNCHECKED_CAST")
  protected fun <P : StoredProperty<*>> addProperty(property: P): P = property.also { properties.add(it as StoredProperty<Any>) }

  protected fun <T : Any> property(defaultValue: T) = PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> { _, property ->
    addProperty(ValueProperty(property.name, defaultValue))
  }

  private class ValueProperty<T : Any>(override val name: String, private val defaultValue: T) : StoredProperty<T>, ReadWriteProperty<BaseState, T> {
    private var value = defaultValue

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    /**
     * The platform's BaseState also raises its modification count when a set value differs; this
     * stub only stores the value.
     */
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
    }

    override fun isEqualToDefault(): Boolean = value == defaultValue
  }
}
