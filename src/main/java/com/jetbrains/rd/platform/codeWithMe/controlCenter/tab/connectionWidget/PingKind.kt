package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

/** The pings the widget shows: over the direct connection and through the UI. */
enum class PingKind {
    DIRECT,
    UI;

    /**
     * The enum name, e.g. "DIRECT".
     */
    val description: String get() = name
}
