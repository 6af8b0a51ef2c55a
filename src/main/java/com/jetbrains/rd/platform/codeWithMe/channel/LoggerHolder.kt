package com.jetbrains.rd.platform.codeWithMe.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

val logger: Logger = logger<CodeWithMeHost>()

/** The write queue's branch switches: it queues, writes, closes and drains only with these values. */
internal const val IS_TRACE_LOGGING = true
internal const val isDebugMode = false
