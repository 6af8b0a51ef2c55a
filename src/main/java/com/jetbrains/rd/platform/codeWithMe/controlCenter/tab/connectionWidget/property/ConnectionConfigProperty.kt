package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.TimeoutSetting
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import kotlin.reflect.KMutableProperty0
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A setting shown as a whole number in a text box: a number that is not negative changes the setting. */
abstract class ConnectionConfigProperty<T : Any>(val name: String) {
    val value = Property("")

    private val changes = Signal<Property<String>>()

    /** [handler] gets the text after each change of the text or of how it is read. */
    fun subscribeOnChange(lifetime: Lifetime, handler: (Property<String>) -> Unit) = changes.advise(lifetime, handler)

    protected fun update() {
        // Text that is not a whole number, or is negative, leaves the setting unchanged; e.g.
        // "250" applies, but "-1" and "1.5" do not.
        value.value.toIntOrNull()?.takeIf { it >= 0 }?.let(::apply)
        // Fires even when nothing was applied, so listeners see every change.
        changes.fire(value)
    }

    protected abstract fun apply(number: Int)

    abstract fun reset()
}

/** A duration setting: the number is read in [unit]. */
class ConnectionConfigDurationProperty(private val setting: TimeoutSetting) : ConnectionConfigProperty<Duration>(setting.name) {
    val unit = Property(DurationUnit.MILLISECONDS)

    init {
        // The text starts as the setting's value in milliseconds; e.g. 30 seconds shows as
        // "30000".
        value.set(setting.value.inWholeMilliseconds.toString())
        value.advise(Lifetime.Eternal) { update() }
        // Changing the unit rereads the same text, so "5" goes from 5 ms to 5 s.
        unit.advise(Lifetime.Eternal) { update() }
    }

    override fun apply(number: Int) {
        setting.value = number.toDuration(unit.value)
    }

    override fun reset() {
        // The text is set last, so the final update applies the default in milliseconds, whatever
        // the unit and text were before.
        setting.reset()
        unit.set(DurationUnit.MILLISECONDS)
        value.set(setting.defaultValue.inWholeMilliseconds.toString())
    }
}

/** A count setting: [suffix] names what it counts. */
class ConnectionConfigIntProperty(
    name: String,
    val suffix: String,
    private val setting: KMutableProperty0<Int>,
    private val defaultValue: Int,
) : ConnectionConfigProperty<Int>(name) {
    init {
        value.set(setting.get().toString())
        value.advise(Lifetime.Eternal) { update() }
    }

    /**
     * update() passes only numbers of 0 or more.
     */
    override fun apply(number: Int) = setting.set(number)

    override fun reset() {
        setting.set(defaultValue)
        value.set(defaultValue.toString())
    }
}
