/*
 * Tests the internal connection-settings tab. It builds the tab's control tree with a stub model
 * and a subclass whose drop actions record their calls, then walks that tree. The tests check the
 * control counts, that each timeout row shows its value in milliseconds with a unit combo box, and
 * that the transport, wire and ping labels update live. They also check that the checkbox switches
 * between the disabled note and the settings, that typed values are validated and applied, that
 * the reset link tracks changes, and that the drop buttons reach the subclass.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.platform.codeWithMe.common.config.registry.SessionTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

@Timeout(10)
class ConnectionConfigInternalWidgetTabTest {
    /**
     * The label shows this property's value, so setting it later must replace the shown text.
     */
    private val transport = Property<Any?>("transport up")
    private val lifetime = LifetimeDefinition()
    private val dropped = mutableListOf<String>()
    /**
     * The ping lambda gives 7 ms for PingKind.DIRECT and null for every other kind, so "7ms" is
     * the one ping label the tests wait for.
     */
    private val widgetModel = ConnectionConfigInternalWidgetModel(transport, Property("wire up"), { if (it == PingKind.DIRECT) 7.milliseconds else null }, 10.milliseconds)
    private val tab = object : ConnectionConfigInternalWidgetTab() {
        override fun getModel(lifetime: Lifetime, project: Project) = widgetModel
        override fun dropTransport(project: Project) { dropped += "transport" }
        override fun dropWire(project: Project) { dropped += "wire" }
    }
    /**
     * The cast assumes the root control is a BeScrollablePanel whose content is a BeGrid; a
     * different layout fails here, before any test body runs.
     */
    private val panel = (tab.getControl(lifetime, object : Project {}) as BeScrollablePanel).content as BeGrid
    /**
     * The walk is rerun on every access, so it sees controls and texts that changed after an
     * action.
     */
    private val controls get() = panel.all().toList()
    private val link get() = controls.filterIsInstance<BeLink>().single()

    /**
     * Depth-first, pre-order walk over a control and all of its descendants.
     */
    private fun BeControl.all(): Sequence<BeControl> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
    private fun hasLabel(text: String) = controls.any { (it as? BeLabel)?.text?.value == text }
    /**
     * This finds the single row, across all nested grids, whose first cell is a label with the
     * given text. It fails if no row or several rows match.
     */
    private fun rowOf(name: String) = controls.filterIsInstance<BeGrid>().flatMap { it.rows }.single { (it[0] as? BeLabel)?.text?.value == name }
    private fun textBoxOf(name: String) = rowOf(name).filterIsInstance<BeTextBox>().single()

    @AfterEach
    fun tearDown() {
        // SessionTimeouts and the enabled flag persist between tests, so they are reset to keep
        // one test's values out of the next.
        lifetime.terminate()
        widgetModel.resetConfiguration()
        widgetModel.enabledProperty.set(false)
    }

    @Test
    fun `panel holds its rows and keeps states and pings live`() {
        // The expected counts are one checkbox, one link, two buttons, and five text boxes plus
        // five combo boxes, which means one pair per timeout setting.
        assertEquals(listOf(1, 1, 2, 5, 5), listOf(BeCheckbox::class, BeLink::class, BeButton::class, BeTextBox::class, BeComboBox::class)
            .map { type -> controls.count { type.isInstance(it) } })
        for (setting in widgetModel.componentState.connectionSettings) {
            assertEquals(setting.value.inWholeMilliseconds.toString(), textBoxOf(setting.name).text.value)
            assertEquals(1, rowOf(setting.name).count { it is BeComboBox<*> })
        }
        assertEquals(listOf(true, true), listOf(hasLabel("transport up"), hasLabel("wire up")))
        transport.set("transport down")
        assertEquals(true, hasLabel("transport down"))
        // This loops until the ping label appears; the class-level 10-second timeout bounds the
        // wait.
        while (!hasLabel("7ms")) Thread.sleep(10)
    }

    @Test
    fun `enabling flips which panel is visible`() {
        // After the first row, each row holds one control: the first is the disabled note and the
        // second is the settings panel.
        val (disabledText, settings) = panel.rows.drop(1).map { it.single() }
        assertEquals(listOf(true, false), listOf(disabledText.visible.value, settings.visible.value))
        controls.filterIsInstance<BeCheckbox>().single().isChecked.set(true)
        assertEquals(listOf(false, true), listOf(disabledText.visible.value, settings.visible.value))
        // The checkbox also switches the shared ConnectionConfigurationWidgetService on.
        assertEquals(true, service<ConnectionConfigurationWidgetService>().isEnabled())
    }

    @Test
    fun `validation rule rejects a non-number and a negative and passes a count that changes the setting`() {
        val box = textBoxOf(SessionTimeouts.connectTimeout.name)
        // "x" is not a number and "-1" is negative, so both fail validation. "5" passes and sets 5
        // ms in the current unit, and switching the unit to seconds then turns the same 5 into 5
        // s.
        val states = listOf("x", "-1", "5").map { box.text.set(it); box.validationResult.value!!.state }
        assertEquals(listOf(ValidationStates.validationError, ValidationStates.validationError, ValidationStates.validationPassed), states)
        assertEquals(5.milliseconds, SessionTimeouts.connectTimeout.value)
        @Suppress("UNCHECKED_CAST")
        (rowOf(SessionTimeouts.connectTimeout.name).last() as BeComboBox<DurationUnit>).selected.set(DurationUnit.SECONDS)
        assertEquals(5.seconds, SessionTimeouts.connectTimeout.value)
    }

    @Test
    fun `reset link follows a change and a reset`() {
        widgetModel.enabledProperty.set(true)
        // The link stays hidden while every value equals its default.
        assertEquals(false, link.visible.value)
        textBoxOf(SessionTimeouts.handshakeTimeout.name).text.set("1")
        assertEquals(listOf(true, 1.milliseconds), listOf(link.visible.value, SessionTimeouts.handshakeTimeout.value))
        // Clicking the link restores the default value and rewrites the text box with that default
        // in whole milliseconds.
        link.click()
        assertEquals(false, link.visible.value)
        assertEquals(SessionTimeouts.handshakeTimeout.defaultValue, SessionTimeouts.handshakeTimeout.value)
        assertEquals(SessionTimeouts.handshakeTimeout.defaultValue.inWholeMilliseconds.toString(), textBoxOf(SessionTimeouts.handshakeTimeout.name).text.value)
    }

    @Test
    fun `drop buttons reach the subclass and leave the panel working`() {
        // Both buttons are clicked in tree order, which records transport before wire. The panel
        // must still enable and react to input afterwards.
        controls.filterIsInstance<BeButton>().forEach { it.click() }
        assertEquals(listOf("transport", "wire"), dropped)
        controls.filterIsInstance<BeCheckbox>().single().isChecked.set(true)
        textBoxOf(SessionTimeouts.handshakeTimeout.name).text.set("1")
        assertEquals(true, link.visible.value)
    }
}
