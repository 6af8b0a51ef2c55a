// Stand-in for the platform's application mode: tells whether this process was started as the remote development host.
package com.intellij.idea

object AppMode {
    const val REMOTE_DEV_HOST_PROPERTY: String = "remote.dev.host"

    @JvmStatic
    fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean(REMOTE_DEV_HOST_PROPERTY)
}
