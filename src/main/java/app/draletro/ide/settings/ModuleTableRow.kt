/*
 * Puts the configurable's module table inside a scroll pane that fills the row it receives.
 */
package app.draletro.ide.settings

import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI

import java.awt.Dimension

internal class ModuleTableRow(private val configurable: DoqaProjectConfigurable) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // The 520 by 200 preferred size is passed through JBUI.scale, so the pane grows with the
        // IDE's HiDPI scale factor.
        row.cell(JBScrollPane(configurable.moduleTable).apply { preferredSize = Dimension(JBUI.scale(520), JBUI.scale(200)) })
            .align(Align.FILL)
    }
}
