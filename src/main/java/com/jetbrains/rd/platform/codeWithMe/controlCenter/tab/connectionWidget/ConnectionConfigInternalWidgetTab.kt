/*
 * Builds a scrollable settings panel for a connection configuration model. It has an enable
 * checkbox with a reset link, a text shown while disabled, and collapsible groups for ping delays,
 * transport and wire state with drop buttons, and numeric config fields with unit selectors.
 * Subclasses supply the model and the drop actions. getControl stores the model for its lifetime,
 * and every builder and handler reads it through `model`, so they can only run inside that
 * lifetime. Each group's expanded flag is written back into the model's componentState, and
 * display strings come from decryptString's lazily filled cache.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Base for a single-side widget tab: a subclass provides getModel, dropTransport and dropWire, and
 * may append its own rows through addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {

    /**
     * Set only while the lifetime passed to getControl is alive and cleared when it terminates;
     * all panel code reaches it through `model`.
     */
    private var _model: ConnectionConfigInternalWidgetModel? = null

    /**
     * Reading this before getControl assigns the model, or after its lifetime ends, makes
     * checkNotNull throw IllegalStateException, so callbacks must not outlive that lifetime.
     */
    protected val model: ConnectionConfigInternalWidgetModel
        get() = checkNotNull(_model) {
            decryptString(638704110 + (-24654).toChar().code, 638704110 + 18898, 91963200997218L.toInt())
        }

    /**
     * Delegates to the application-level ConnectionConfigurationWidgetService; the project
     * argument plays no part in the answer.
     */
    override fun isAvailable(project: Project): Boolean =
        service<ConnectionConfigurationWidgetService>().isAvailable()

    /**
     * Called once per getControl; the returned model's proxy-state subscription and wire stats
     * updater are tied to the same lifetime.
     */
    abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

    /**
     * Action behind the button in the transport row of the connection-state group.
     */
    abstract fun dropTransport(project: Project)

    /**
     * Action behind the button in the wire row of the connection-state group.
     */
    abstract fun dropWire(project: Project)

    /**
     * The model must be assigned before the panels are built, because every builder below reads
     * `model`.
     */
    override fun getControl(lifetime: Lifetime, project: Project): BeControl {
        // The opening block assigns the model only if the lifetime is still alive, and the closing
        // block clears the field when the lifetime terminates.
        lifetime.bracketIfAlive(
            {
                // Both the subscription and the stats updater use the control's lifetime, so they
                // stop together with the panel.
                _model = getModel(lifetime, project).apply {
                    subscribeOnProxyState(lifetime)
                    startWireStatsUpdater(lifetime)
                }
            },
            { _model = null }
        )

        return scrollablePanel(BeScrollbarPolicy.VERTICAL) {
            // The three grids are created first so the enabledProperty handler below can toggle
            // their visibility.
            val enablePanel = verticalGrid { enableTogglePanel(this, lifetime) }
            val disabledTextPanel = verticalGrid { disabledTextPanel(this) }
            val settingsPanel = verticalGrid {
                pingPanel(this, lifetime)
                connectionStatePanel(this, lifetime, project)
                connectionConfigPanel(this, lifetime)

                addAdditionalPanels(this, lifetime, project)
            }

            // A null or false value shows only the disabled text and true shows only the settings,
            // so the two panels are never shown together; the enable row stays visible in every
            // state.
            model.enabledProperty.advise(lifetime) {
                disabledTextPanel.setVisibility(it == false || it == null)
                settingsPanel.setVisibility(it == true)
            }
            verticalGrid {
                row { enablePanel }
                row { disabledTextPanel }
                row { settingsPanel }
            }.withMargin(15, 20, 20, 20)
        }
    }

    /**
     * Default adds nothing; rows added here land at the end of the settings grid and are hidden
     * with it while disabled.
     */
    open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

    /**
     * Builds the enable checkbox bound to enabledProperty, with the reset link in the same row.
     */
    private fun enableTogglePanel(builder: VerticalGridBuilder, lifetime: Lifetime) {
        builder.row {
            verticalGrid(decryptString(-1417390980 - 26154, 1417390980 + (-22422).toChar().code, 14191989362818L.toInt())) {
                newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
                    checkbox(
                        PlatformSplitBundle.message(decryptString(-1412148180 + -(-1249).toChar().code, -1412279250 - -(-20783).toChar().code, 49118658209758L.toInt())),
                        model.enabledProperty,
                        lifetime
                    )
                }
                // existingRowChild appends to the row opened by newRowChild, placing the link
                // beside the checkbox.
                existingRowChild { createResetButton(lifetime) }
            }
        }
    }

    /**
     * The link is warranted only when the service reports enabled and some stored property of
     * componentState, other than those named in propertiesExpandState, differs from its default.
     */
    private fun requireReset(): Boolean {
        if (!service<ConnectionConfigurationWidgetService>().isEnabled()) return false
        return !model.componentState.isEqualToDefault { it.name !in propertiesExpandState }
    }

    /**
     * Filters the state's stored properties, then requires each remaining one to equal its
     * default; if the filter leaves nothing, `all` returns true.
     */
    private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }) =
        this.__getProperties().filter(filter).all { it.isEqualToDefault() }

    /**
     * Shown in place of the settings while enabledProperty is false or null, indented by
     * DISABLED_LABEL_MARGIN_LEFT.
     */
    private fun disabledTextPanel(builder: VerticalGridBuilder) {
        builder.row {
            label(PlatformSplitBundle.message(decryptString(1638375000 - (-26749).toChar().code, -1638375000 - -12242, 23912739567618L.toInt())))
                .withMargin(DISABLED_LABEL_MARGIN_LEFT)
        }
    }

    /**
     * The link calls resetConfiguration; its visibility is recomputed from several sources below,
     * each subscribed with the same lifetime.
     */
    private fun createResetButton(lifetime: Lifetime): BeLink {
        val resetButton = link(
            PlatformSplitBundle.message(decryptString(-1785959820 - -(-5549).toChar().code, 1785959820 - (-22498).toChar().code, 109682365737500L.toInt())),
            lifetime
        ) {
            model.resetConfiguration()
        }
        // A disabled state hides the link whatever requireReset would say.
        model.enabledProperty.advise(lifetime) {
            resetButton.setVisibility(it == true && requireReset())
        }
        // An empty delay text also shows the link even when componentState matches its defaults;
        // createPingRow produces such text when the stored value does not parse.
        model.delayPingDirectProperty.subscribeOnChange(lifetime) {
            resetButton.setVisibility(it.value.isEmpty() || requireReset())
        }
        model.delayPingUiProperty.subscribeOnChange(lifetime) {
            resetButton.setVisibility(it.value.isEmpty() || requireReset())
        }
        // Any edit of a config property re-evaluates the link's visibility.
        model.connectionConfigProperties.forEach {
            it.subscribeOnChange(lifetime) { _ -> resetButton.setVisibility(requireReset()) }
        }
        // Initial visibility before any change event arrives; here the enabled test comes only
        // from the service, not from enabledProperty.
        resetButton.setVisibility(requireReset())
        return resetButton
    }

    /**
     * Ping group: one row per PingKind inside a collapsible that starts in the stored expanded
     * state.
     */
    private fun pingPanel(builder: VerticalGridBuilder, lifetime: Lifetime) {
        builder.row {
            verticalGrid(decryptString(-1195489470 + -(-12377).toChar().code, -1195620540 - -(-15379).toChar().code, 47069742139761L.toInt())) {
                createPingRow(this, lifetime, PingKind.DIRECT)
                createPingRow(this, lifetime, PingKind.UI)
            }
                .inCollapsiblePanel(
                    PlatformSplitBundle.message(decryptString(-1195489470 + -(-12376).toChar().code, -1195620540 - -(-1909).toChar().code, 47069742139761L.toInt())),
                    model.componentState.pingPanelExpanded
                )
                .also {
                    // Writes each toggle back into componentState, so the next getControl restores
                    // the same state.
                    it.isExpanded.advise(lifetime) { isExpanded ->
                        model.componentState.pingPanelExpanded = isExpanded
                    }
                }
        }
    }

    /**
     * Adds five cells to one row: kind description, current ping, a caption, the delay text box
     * and its unit combobox.
     */
    private fun createPingRow(
        spanBuilder: SpanGridBuilder,
        lifetime: Lifetime,
        kind: PingKind,
    ) {
        // Each kind reads its own ping and delay properties; the two when expressions must list
        // the same kinds.
        val ping = when (kind) {
            PingKind.DIRECT -> model.pingsDirectProperty
            PingKind.UI -> model.pingUiProperty
        }
        val delayProp = when (kind) {
            PingKind.DIRECT -> model.delayPingDirectProperty
            PingKind.UI -> model.delayPingUiProperty
        }
        // A delay that does not parse as a Long is cleared before binding: "abc" or "1.5" becomes
        // empty, "250" is kept; "3000000000" survives this Long check but fails the Int
        // validation.
        if (delayProp.value.value.toLongOrNull() == null) {
            delayProp.value.set("")
        }
        spanBuilder.newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
            label(kind.description).withSubItemMargin()
        }
        spanBuilder.existingRowChild {
            // The ping value is drawn in a monospace font with a minimum width of 50.
            label(ping, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE).withMinSize(50).withMargin(20)
        }
        spanBuilder.existingRowChild {
            label(PlatformSplitBundle.message(decryptString(-1698011850 - -32640, 1698011850 - 12066, 132591633373790L.toInt()))).withMargin(25)
        }
        spanBuilder.existingRowChild {
            // The text box edits delayProp.value directly, and the rule marks any text that is not
            // a non-negative Int.
            textBox(delayProp.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(5)
        }

        spanBuilder.existingRowChild {
            // The delay property's unit drives the combobox, so changing it here changes the
            // stored unit.
            durationUnitComboBox(lifetime, delayProp)
        }
    }

    /**
     * Connection-state group holding the transport and wire rows, with the same expanded-flag
     * write-back as the ping group.
     */
    private fun connectionStatePanel(builder: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
        builder.row {
            verticalGrid(decryptString(-1555538760 - -9460, 1555538760 - 17796, 735994937157L.toInt())) {
                transportPanel(this, lifetime, project)
                wirePanel(this, lifetime, project)
            }
                .inCollapsiblePanel(
                    PlatformSplitBundle.message(decryptString(-1555538760 - -9459, -1555538760 - -(-30051).toChar().code, 735994937157L.toInt())),
                    model.componentState.connectionStatePanelExpanded
                )
                .also { collapsible ->
                    collapsible.isExpanded.advise(lifetime) { isExpanded ->
                        model.componentState.connectionStatePanelExpanded = isExpanded
                    }
                }
        }
    }

    /**
     * The transport label uses Fill sizing and takes the spare width; its button calls
     * dropTransport with this project.
     */
    private fun transportPanel(spanBuilder: SpanGridBuilder, lifetime: Lifetime, project: Project) {
        spanBuilder.newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
            label(PlatformSplitBundle.message(decryptString(-1895796480 - 27973, 1895796480 + 26706, 54380476759380L.toInt()))).withSubItemMargin()
        }
        spanBuilder.existingRowChild(BeSizingType.Fill) {
            label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        spanBuilder.existingRowChild {
            button(PlatformSplitBundle.message(decryptString(354020070 + 15733, 354020070 + 22994, 8181558662839L.toInt())), lifetime) {
                dropTransport(project)
            }.withMargin(20)
        }
    }

    /**
     * Same three cells as the transport row, but the button calls dropWire and the state label
     * keeps default sizing.
     */
    private fun wirePanel(spanBuilder: SpanGridBuilder, lifetime: Lifetime, project: Project) {
        spanBuilder.newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
            label(PlatformSplitBundle.message(decryptString(-2012841990 - 15827, -2012841990 - 5027, 7522500592842L.toInt()))).withSubItemMargin()
        }
        spanBuilder.existingRowChild {
            label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        spanBuilder.existingRowChild {
            button(PlatformSplitBundle.message(decryptString(1614258120 + 20364, -1614258120 - -2925, 79171812856246L.toInt())), lifetime) {
                dropWire(project)
            }.withMargin(20)
        }
    }

    /**
     * Config group that lists every connection config property, with its expanded flag written
     * back into componentState.
     */
    private fun connectionConfigPanel(builder: VerticalGridBuilder, lifetime: Lifetime) {
        builder.row {
            verticalGrid(decryptString(610917270 + 31979, 610917270 + 10718, 114425907750498L.toInt())) {
                connectionControlPanel(this, lifetime)
            }
                .inCollapsiblePanel(
                PlatformSplitBundle.message(decryptString(610917270 + 31980, -610917270 - 9577, 114425907750498L.toInt())),
                    model.componentState.connectionConfigPanelExpanded,
                )
                .also { collapsible ->
                    collapsible.isExpanded.advise(lifetime) { isExpanded ->
                        model.componentState.connectionConfigPanelExpanded = isExpanded
                    }
                }
        }
    }

    /**
     * The SpanGridBuilder argument resolves to the private overload below, not to the
     * VerticalGridBuilder one above.
     */
    private fun connectionControlPanel(spanBuilder: SpanGridBuilder, lifetime: Lifetime) {
        connectionConfigPanel(spanBuilder, lifetime)
    }

    /**
     * One row per property in list order; an empty list leaves the group with no rows.
     */
    private fun connectionConfigPanel(spanBuilder: SpanGridBuilder, lifetime: Lifetime) {
        model.connectionConfigProperties.forEach { property ->
            addConnectionConfigProperty(spanBuilder, lifetime, property)
        }
    }

    /**
     * Row layout: name label, numeric text box, then either a unit combobox or a suffix label.
     */
    private fun addConnectionConfigProperty(spanBuilder: SpanGridBuilder, lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
        spanBuilder.newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
            label(property.name).withSubItemMargin()
        }
        // Same cleanup as for ping delays: text that does not parse as a Long is replaced with
        // empty text before binding.
        if (property.value.value.toLongOrNull() == null) {
            property.value.set("")
        }
        spanBuilder.existingRowChild {
            textBox(property.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(10)
        }

        // Only the duration and int subtypes get a control; any other ConnectionConfigProperty
        // throws IllegalStateException while the panel is built, so a new subtype needs its own
        // branch here.
        val control: BeControl = when (property) {
            is ConnectionConfigDurationProperty -> {
                durationUnitComboBox(lifetime, property)
            }
            is ConnectionConfigIntProperty -> {
                label(Property(property.suffix), lifetime)
            }
            else -> throw IllegalStateException(decryptString(-1853591940 - 23051, -1853591940 - 8198, 5576721164969L.toInt()))
        }
        spanBuilder.existingRowChild {
            control.withMargin(5)
        }
    }

    /**
     * "0" and "42" pass; "-1" fails the sign check; "" and "1.5" fail parsing; values beyond Int
     * range also fail parsing.
     */
    private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
        val value = valueString.toIntOrNull()
        if (value == null) return ValidationCheckResult(decryptString(171701700 + (-32702).toChar().code, 171701700 + 14005, 1185239238879L.toInt()))
        if (value < 0) return ValidationCheckResult(decryptString(171701700 + (-32707).toChar().code, 171701700 + 23903, 1185239238879L.toInt()))
        return ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }

    /**
     * Combobox bound to property.unit, offering durationUnitValues with each entry rendered
     * through shorten and its width capped at 150.
     */
    private fun durationUnitComboBox(
        lifetime: Lifetime,
        property: ConnectionConfigDurationProperty,
    ) = combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) {
        label(shorten(it))
    }.withMargin(5).withMaxSize(150)

    companion object {
        // Left indent shared by sub-item labels through withSubItemMargin.
        private const val SUB_ITEM_MARGIN_LEFT = 20
        private const val DISABLED_LABEL_MARGIN_LEFT = 27

        // Encoded string table, unpacked once when the class is initialized
        private val encryptedStrings: Array<String?>
        // Cache with the same 44 slots as the table; each slot is filled on first lookup by
        // decryptString.
        private val decryptedStrings: Array<String?>

        // Cuts each data string into chunks and XORs every char with chunkKey xor a mask repeating
        // every 7 positions; the first chunk is 17 chars long, and each later chunk's length is
        // read from the char right after the previous chunk.
        init {
            // Holds 44 entries; more chunks than that would throw ArrayIndexOutOfBoundsException.
            val strings = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 17
            var position = -1
            var chunkKey = 57
            var lastPart = false
            while (true) {
                // A data string of length zero ends the loop before any chunk is read.
                if (dataLength == 0) break
                // Skips the length char: after a first chunk at 0..16 the position reaches 17, the
                // char at 17 gives the next length n, and that chunk spans 18..17+n.
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    // Position i uses mask i % 7, so the pattern restarts at 0, 7, 14 and so on.
                    val mask = when (i % 7) {
                        0 -> 84
                        1 -> 100
                        2 -> 114
                        3 -> 101
                        4 -> 34
                        5 -> 8
                        else -> 112
                    }
                    // XOR with the same value undoes itself, so this one step both encodes and
                    // decodes.
                    chars[i] = (chars[i].code xor (chunkKey xor mask)).toChar()
                    i++
                } while (i < chars.size)
                // intern makes equal decoded strings share one instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // More data remains, so read the next chunk length and keep going.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The second part is finished, so decoding stops.
                if (lastPart) break
                // Switches to the second part with its own first chunk length and key.
                data = ""
                dataLength = data.length
                chunkLength = 'I'.code
                position = -1
                chunkKey = 108
                lastPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(44)
        }

        // Decodes an entry of the string table on first use and caches the result
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits select the slot, and a slot of 44 or more would throw
            // ArrayIndexOutOfBoundsException.
            val slot = (index xor key xor 0xfffffeca.toInt()) and 0xffff
            // Decodes each slot once; later calls return the cached string.
            if (decryptedStrings[slot] == null) {
                // A null table entry returns an empty string and is not cached, so it is looked up
                // again on every call.
                val chars = (encryptedStrings[slot] ?: return "").toCharArray()
                // The low byte of the first char picks a starting offset from a fixed table of 256
                // entries.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 134; 1 -> 174; 2 -> 203; 3 -> 136; 4 -> 135; 5 -> 193; 6 -> 111; 7 -> 27
                    8 -> 64; 9 -> 205; 10 -> 78; 11 -> 121; 12 -> 209; 13 -> 241; 14 -> 207; 15 -> 163
                    16 -> 234; 17 -> 149; 18 -> 38; 19 -> 197; 20 -> 221; 21 -> 216; 22 -> 138; 23 -> 98
                    24 -> 11; 25 -> 253; 26 -> 92; 27 -> 223; 28 -> 240; 29 -> 120; 30 -> 184; 31 -> 39
                    32 -> 206; 33 -> 18; 34 -> 29; 35 -> 215; 36 -> 249; 37 -> 161; 38 -> 122; 39 -> 53
                    40 -> 91; 41 -> 40; 42 -> 112; 43 -> 14; 44 -> 125; 45 -> 167; 46 -> 110; 47 -> 1
                    48 -> 41; 49 -> 180; 50 -> 190; 51 -> 5; 52 -> 33; 53 -> 181; 54 -> 191; 55 -> 187
                    56 -> 243; 57 -> 245; 58 -> 146; 59 -> 66; 60 -> 12; 61 -> 129; 62 -> 244; 63 -> 8
                    64 -> 52; 65 -> 211; 66 -> 230; 67 -> 143; 68 -> 239; 69 -> 82; 70 -> 72; 71 -> 162
                    72 -> 83; 73 -> 247; 74 -> 70; 75 -> 79; 76 -> 106; 77 -> 37; 78 -> 171; 79 -> 117
                    80 -> 248; 81 -> 164; 82 -> 142; 83 -> 148; 84 -> 95; 85 -> 173; 86 -> 141; 87 -> 160
                    88 -> 35; 89 -> 220; 90 -> 88; 91 -> 172; 92 -> 218; 93 -> 213; 94 -> 61; 95 -> 246
                    96 -> 43; 97 -> 196; 98 -> 147; 99 -> 199; 100 -> 51; 101 -> 10; 102 -> 236; 103 -> 42
                    104 -> 227; 105 -> 124; 106 -> 156; 107 -> 123; 108 -> 114; 109 -> 69; 110 -> 198; 111 -> 90
                    112 -> 186; 113 -> 192; 114 -> 140; 115 -> 47; 116 -> 101; 117 -> 128; 118 -> 115; 119 -> 169
                    120 -> 242; 121 -> 77; 122 -> 81; 123 -> 93; 124 -> 155; 125 -> 4; 126 -> 3; 127 -> 32
                    128 -> 217; 129 -> 108; 130 -> 6; 131 -> 9; 132 -> 233; 133 -> 226; 134 -> 237; 135 -> 19
                    136 -> 229; 137 -> 0; 138 -> 22; 139 -> 131; 140 -> 157; 141 -> 228; 142 -> 84; 143 -> 119
                    144 -> 204; 145 -> 85; 146 -> 126; 147 -> 183; 148 -> 105; 149 -> 175; 150 -> 235; 151 -> 212
                    152 -> 45; 153 -> 214; 154 -> 75; 155 -> 30; 156 -> 144; 157 -> 159; 158 -> 16; 159 -> 127
                    160 -> 86; 161 -> 137; 162 -> 76; 163 -> 182; 164 -> 104; 165 -> 231; 166 -> 48; 167 -> 94
                    168 -> 28; 169 -> 168; 170 -> 21; 171 -> 62; 172 -> 251; 173 -> 252; 174 -> 60; 175 -> 166
                    176 -> 23; 177 -> 210; 178 -> 176; 179 -> 238; 180 -> 219; 181 -> 130; 182 -> 26; 183 -> 57
                    184 -> 73; 185 -> 87; 186 -> 195; 187 -> 255; 188 -> 74; 189 -> 71; 190 -> 202; 191 -> 44
                    192 -> 189; 193 -> 99; 194 -> 179; 195 -> 96; 196 -> 254; 197 -> 178; 198 -> 232; 199 -> 158
                    200 -> 68; 201 -> 49; 202 -> 150; 203 -> 103; 204 -> 113; 205 -> 56; 206 -> 152; 207 -> 225
                    208 -> 67; 209 -> 153; 210 -> 24; 211 -> 185; 212 -> 55; 213 -> 34; 214 -> 7; 215 -> 31
                    216 -> 102; 217 -> 222; 218 -> 118; 219 -> 170; 220 -> 54; 221 -> 208; 222 -> 201; 223 -> 116
                    224 -> 224; 225 -> 97; 226 -> 17; 227 -> 65; 228 -> 2; 229 -> 250; 230 -> 25; 231 -> 145
                    232 -> 154; 233 -> 50; 234 -> 194; 235 -> 132; 236 -> 133; 237 -> 13; 238 -> 139; 239 -> 165
                    240 -> 188; 241 -> 15; 242 -> 58; 243 -> 63; 244 -> 80; 245 -> 20; 246 -> 200; 247 -> 100
                    248 -> 107; 249 -> 36; 250 -> 109; 251 -> 177; 252 -> 59; 253 -> 89; 254 -> 46
                    else -> 151
                }
                // The low byte of seed xor key seeds the key for even positions and the next byte
                // the key for odd positions, each minus the offset and wrapped into 0..255: 10 -
                // 30 gives -20, then 236.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Each char is XORed with its parity's running key, which is then rotated right by
                // 3 within 8 bits and mixed with the decoded char, so chars must be decoded left
                // to right.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stores the interned result so later lookups skip decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            // The slot was filled above, so the non-null assertion holds unless an early return
            // already happened.
            return decryptedStrings[slot]!!
        }
    }

    /**
     * Names that requireReset leaves out of the default comparison; they are decoded at instance
     * construction, after the companion table exists.
     */
    private val propertiesExpandState = arrayOf(
        decryptString(1008714720 + 27236, 1008714720 + (-24096).toChar().code, 92323608252558L.toInt()),
        decryptString(1008714720 + 27237, -1008714720 - 26357, 92323608252558L.toInt()),
        decryptString(1008714720 + 27238, 1008714720 + 20307, 92323608252558L.toInt()),
        decryptString(1008714720 + 27239, -1008714720 - 19672, 92323608252558L.toInt()),
    )

    /**
     * Protected so subclass rows can share the SUB_ITEM_MARGIN_LEFT indent.
     */
    protected fun BeControl.withSubItemMargin(): BeControl = withMargin(SUB_ITEM_MARGIN_LEFT)

    @NlsSafe
    private fun shorten(unit: DurationUnit): String {
        // MILLISECONDS gets its own text; every other unit shows its enum name, e.g. SECONDS as
        // "SECONDS".
        return if (unit == DurationUnit.MILLISECONDS) decryptString(1001243730 + (-15390).toChar().code, 1001374800 - (-7965).toChar().code, 44924356622056L.toInt()) else unit.name
    }
}
