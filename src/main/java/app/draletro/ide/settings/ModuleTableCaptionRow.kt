/*
 * Adds one fixed text label, nothing else, to the row it receives.
 */
package app.draletro.ide.settings

import com.intellij.ui.dsl.builder.Row

internal object ModuleTableCaptionRow : (Row) -> Unit {

    override fun invoke(row: Row) {
        row.label("Модули, которые отчитываются в другой space:")
    }
}
