// Stand-in for the remote UI DSL: builders of grids and controls; a bound control follows its property
// and writes back to it while the lifetime is alive.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Property

class VerticalGridBuilder(private val grid: BeGrid) {
  fun row(control: () -> BeControl) {
    grid.rows.add(mutableListOf(control()))
  }
}

class SpanGridBuilder(private val grid: BeGrid) {
  fun newRowChild(horizontal: BeSizingType = BeSizingType.Fit, vertical: BeSizingType = BeSizingType.Fit, control: () -> BeControl) {
    grid.rows.add(mutableListOf())
    existingRowChild(horizontal, vertical, control)
  }

  fun existingRowChild(horizontal: BeSizingType = BeSizingType.Fit, vertical: BeSizingType = BeSizingType.Fit, control: () -> BeControl) {
    val child = control()
    grid.rows.last().add(child)
    grid.sizing[child] = horizontal to vertical
  }
}

fun verticalGrid(content: VerticalGridBuilder.() -> Unit): BeGrid = BeGrid(null).also { VerticalGridBuilder(it).content() }

fun verticalGrid(id: String, content: SpanGridBuilder.() -> Unit): BeGrid = BeGrid(id).also { SpanGridBuilder(it).content() }

fun scrollablePanel(policy: BeScrollbarPolicy, content: () -> BeControl): BeScrollablePanel = BeScrollablePanel(policy, content())

fun label(text: String): BeLabel = BeLabel().also { it.text.set(text) }

fun label(text: ISource<String>, lifetime: Lifetime): BeLabel = BeLabel().also { label -> text.advise(lifetime) { label.text.set(it) } }

fun checkbox(text: String, property: Property<Boolean?>, lifetime: Lifetime): BeCheckbox =
  BeCheckbox(text).also { bind(property, it.isChecked, lifetime) }

fun textBox(property: Property<String>, lifetime: Lifetime): BeTextBox = BeTextBox().also { bind(property, it.text, lifetime) }

fun <T> combobox(property: Property<T>, lifetime: Lifetime, items: List<T>, itemControl: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(items, items.map(itemControl)).also { comboBox ->
    property.advise(lifetime) { comboBox.selected.set(it) }
    comboBox.selected.advise(lifetime) { if (it != null) property.set(it) }
  }

private fun <T> bind(property: Property<T>, controlProperty: Property<T>, lifetime: Lifetime) {
  property.advise(lifetime) { controlProperty.set(it) }
  controlProperty.advise(lifetime) { property.set(it) }
}

/** Runs [rule] on every text of the box and keeps its result on the box. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = also { textBox ->
  text.advise(lifetime) { textBox.validationResult.set(rule(it)) }
}

fun <T : BeControl> T.withMargin(left: Int, top: Int = 0, right: Int = 0, bottom: Int = 0): T = also { it.margin = listOf(left, top, right, bottom) }

fun <T : BeControl> T.withMinSize(size: Int): T = also { it.minSize = size }

fun <T : BeControl> T.withMaxSize(size: Int): T = also { it.maxSize = size }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = also { it.fontStyle = style }
