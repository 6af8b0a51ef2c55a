package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** A tab of the connection widget as one side shows it. */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
    fun isAvailable(project: Project): Boolean

    fun getControl(lifetime: Lifetime, project: Project): BeControl
}
