// Stand-in for the remote UI model: plain control objects that keep what the UI DSL builds into them.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Property

enum class BeFontStyle { MONOSPACE }

enum class BeScrollbarPolicy { VERTICAL }

enum class BeSizingType { Fit, Fill }

enum class ValidationStates { validationPassed, validationError }

open class BeControl {
  val visible = Property(true)
  var margin = listOf(0, 0, 0, 0)
  var minSize = 0
  var maxSize = Int.MAX_VALUE
  var fontStyle: BeFontStyle? = null

  open val children: List<BeControl> get() = emptyList()
}

class BeLabel : BeControl() {
  val text = Property("")
}

class BeCheckbox(val text: String) : BeControl() {
  val isChecked = Property<Boolean?>(null)
}

class BeTextBox : BeControl() {
  val text = Property("")
  val validationResult = Property<ValidationCheckResult?>(null)
}

class BeComboBox<T>(val items: List<T>, val itemControls: List<BeControl>) : BeControl() {
  val selected = Property<T?>(null)

  override val children get() = itemControls
}

/** A clickable control: a click runs its action while the lifetime it was made in is alive. */
open class BeClickable(val text: String, private val lifetime: Lifetime, private val action: () -> Unit) : BeControl() {
  fun click() {
    if (lifetime.isAlive) action()
  }
}

class BeButton(text: String, lifetime: Lifetime, action: () -> Unit) : BeClickable(text, lifetime, action)

class BeLink(text: String, lifetime: Lifetime, action: () -> Unit) : BeClickable(text, lifetime, action)

/** A grid: each row holds its controls, the sizing of each control kept beside it. */
class BeGrid(val id: String?) : BeControl() {
  val rows = ArrayList<MutableList<BeControl>>()
  val sizing = HashMap<BeControl, Pair<BeSizingType, BeSizingType>>()

  override val children get() = rows.flatten()
}

class BeScrollablePanel(val policy: BeScrollbarPolicy, val content: BeControl) : BeControl() {
  override val children get() = listOf(content)
}

class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
  val isExpanded = Property(expanded)

  override val children get() = listOf(content)
}
