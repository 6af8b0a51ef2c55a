// Stand-in for the IDE platform's shortcut to the application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
