package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.jetbrains.rd.platform.codeWithMe.common.config.registry.SessionTimeouts
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.TimeoutSetting
import kotlin.time.Duration

/** Application service of the connection widget: whether it is shown and enabled, and its state. */
class ConnectionConfigurationWidgetService {
    val state = ConnectionConfigInternalWidgetState()

    /**
     * Volatile, so a change made on one thread is seen on the others.
     */
    @Volatile
    private var enabled = false

    /** The widget is internal: it is available when the system property [AVAILABLE_PROPERTY] is true. */
    fun isAvailable(): Boolean = java.lang.Boolean.getBoolean(AVAILABLE_PROPERTY)

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    companion object {
        const val AVAILABLE_PROPERTY = "connection.widget.available"
    }
}

/** The widget's state: its panels' expand flags, the ping delays and the connection settings it shows. */
class ConnectionConfigInternalWidgetState : BaseState() {
    var pingPanelExpanded by property(true)
    var connectionStatePanelExpanded by property(true)
    var connectionConfigPanelExpanded by property(true)

    /** Delays for the pings of each kind, read by the side that pings. */
    val pingDelays = PingKind.entries.associateWith { TimeoutSetting(it.name, Duration.ZERO) }

    val connectionSettings = listOf(SessionTimeouts.connectTimeout, SessionTimeouts.handshakeTimeout, ConnectionTimeouts.softCancellationTimeout)

    init {
        (pingDelays.values + connectionSettings).forEach { addProperty(SettingProperty(it)) }
    }

    /**
     * The value itself stays in the TimeoutSetting; this adds only its name and the default check.
     */
    private class SettingProperty(private val setting: TimeoutSetting) : StoredProperty<Duration> {
        override val name: String get() = setting.name

        override fun isEqualToDefault(): Boolean = setting.value == setting.defaultValue
    }
}
