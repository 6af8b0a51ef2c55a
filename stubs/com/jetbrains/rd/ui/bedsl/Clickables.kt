// Stand-in for the remote UI DSL: buttons and links that run their action on a click.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeButton(text, lifetime, action)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, lifetime, action)
