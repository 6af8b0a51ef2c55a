/*
 * Backs the connection widget tab. Its properties wrap the widget service's stored settings and
 * write edits back to them. subscribeOnProxyState copies the caller's transport and wire states
 * into text properties, and startWireStatsUpdater polls pings on a daemon timer. Both keep running
 * until the lifetime passed to them ends.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Property
import kotlin.concurrent.timer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * What the connection widget tab shows and changes: the connection settings and the ping delays,
 * and the states and pings of the connection, taken from the sources the showing side hands in.
 */
class ConnectionConfigInternalWidgetModel(
    private val transportState: ISource<Any?>,
    private val wireState: ISource<Any?>,
    private val ping: (PingKind) -> Duration?,
    private val statsPeriod: Duration = 1.seconds,
) {
    private val service = service<ConnectionConfigurationWidgetService>()

    val componentState: ConnectionConfigInternalWidgetState get() = service.state

    /**
     * Starts from the service flag; the init handler writes each change back, treating null as
     * false.
     */
    val enabledProperty = Property<Boolean?>(service.isEnabled())

    /**
     * These wrap the shared ping-delay settings, so an edit changes the delay that the pinging
     * side reads.
     */
    val delayPingDirectProperty = ConnectionConfigDurationProperty(componentState.pingDelays.getValue(PingKind.DIRECT))
    val delayPingUiProperty = ConnectionConfigDurationProperty(componentState.pingDelays.getValue(PingKind.UI))

    /**
     * One duration property per connection setting, in list order.
     */
    val connectionConfigProperties: List<ConnectionConfigProperty<*>> =
        componentState.connectionSettings.map(::ConnectionConfigDurationProperty)

    val pingsDirectProperty = Property("")
    val pingUiProperty = Property("")
    val transportSpeedStateProperty = Property("")
    val wireConnectionStateProperty = Property("")

    init {
        enabledProperty.advise(Lifetime.Eternal) { service.setEnabled(it == true) }
    }

    fun subscribeOnProxyState(lifetime: Lifetime) {
        transportState.advise(lifetime) { transportSpeedStateProperty.set(it?.toString().orEmpty()) }
        wireState.advise(lifetime) { wireConnectionStateProperty.set(it?.toString().orEmpty()) }
    }

    /** Shows the latest pings every [statsPeriod] until [lifetime] ends. */
    fun startWireStatsUpdater(lifetime: Lifetime) {
        // Runs on a daemon timer thread, not the UI thread; a missing ping shows as empty text.
        val updater = timer(daemon = true, period = statsPeriod.inWholeMilliseconds) {
            pingsDirectProperty.set(ping(PingKind.DIRECT)?.toString().orEmpty())
            pingUiProperty.set(ping(PingKind.UI)?.toString().orEmpty())
        }
        // Without this the timer runs until the process exits.
        lifetime.onTermination { updater.cancel() }
    }

    /**
     * Resets both ping delays and every connection setting; each one also sets its unit back to
     * milliseconds and its text to the default.
     */
    fun resetConfiguration() {
        (listOf(delayPingDirectProperty, delayPingUiProperty) + connectionConfigProperties).forEach { it.reset() }
    }

    companion object {
        /**
         * The units offered for duration settings.
         */
        val durationUnitValues = listOf(DurationUnit.MILLISECONDS, DurationUnit.SECONDS, DurationUnit.MINUTES)
    }
}
