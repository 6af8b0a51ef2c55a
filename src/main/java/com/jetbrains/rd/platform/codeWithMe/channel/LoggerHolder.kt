package com.jetbrains.rd.platform.codeWithMe.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

val logger: Logger = logger<CodeWithMeHost>()
