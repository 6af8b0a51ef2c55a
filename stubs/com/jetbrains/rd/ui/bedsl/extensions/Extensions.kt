// Stand-in for the remote UI DSL's control extensions: visibility and collapsible panels.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.setVisibility(visible: Boolean) = this.visible.set(visible)

fun BeControl.inCollapsiblePanel(title: String, expanded: Boolean): BeCollapsiblePanel = BeCollapsiblePanel(title, this, expanded)
