// Stand-in for the IntelliJ Platform (not the real one): the Kotlin UI DSL (panel, Panel, Row, Cell, columns, Align); panel {} builds a real JPanel of rows.
package com.intellij.ui.dsl.builder

import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.text.JTextComponent

/** The panel made by [panel]; it keeps its rows so the host can print and fill them by label. */
class DialogPanel : JPanel() {
    val standInRows = ArrayList<StandInRow>()
}

interface Panel {
    fun row(label: String, init: Row.() -> Unit): Row
    fun row(label: JLabel? = null, init: Row.() -> Unit): Row
}

interface Row {
    fun <T : JComponent> cell(component: T): Cell<T>
    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>
    fun label(text: String): Cell<JLabel>
}

interface Cell<out T : JComponent> {
    val component: T
    fun comment(comment: String?): Cell<T>
    fun align(align: Align): Cell<T>
}

interface Align {
    companion object {
        @JvmField
        val FILL: Align = object : Align {}
    }
}

class StandInCell<T : JComponent>(override val component: T) : Cell<T> {
    var standInComment: String? = null

    /**
     * Only stores the text; no comment label is added to the panel, unlike the platform DSL.
     */
    override fun comment(comment: String?): Cell<T> = apply { standInComment = comment }
    /**
     * The alignment is ignored and the cell is left unchanged.
     */
    override fun align(align: Align): Cell<T> = this
}

class StandInRow(private val panel: DialogPanel, val standInLabel: String?) : Row {
    val standInCells = ArrayList<StandInCell<*>>()

    override fun <T : JComponent> cell(component: T): Cell<T> {
        panel.add(component)
        return StandInCell(component).also { standInCells.add(it) }
    }

    override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { actionListener(it) } })

    override fun label(text: String): Cell<JLabel> = cell(JLabel(text))
}

private class StandInPanel(val target: DialogPanel) : Panel {
    override fun row(label: String, init: Row.() -> Unit): Row = add(label, init)
    override fun row(label: JLabel?, init: Row.() -> Unit): Row = add(label?.text, init)

    private fun add(label: String?, init: Row.() -> Unit): Row {
        if (label != null) target.add(JLabel(label))
        return StandInRow(target, label).also {
            target.standInRows.add(it)
            it.init()
        }
    }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { StandInPanel(it).init() }

fun <T : JTextComponent> Cell<T>.columns(columns: Int): Cell<T> = apply {
    (component as? JTextField)?.columns = columns
}

@JvmName("columnsComboBox")
fun <T : JComboBox<*>> Cell<T>.columns(columns: Int): Cell<T> = this
