package app.draletro.ide.settings

import com.intellij.ui.dsl.builder.Row

// Row that shows the auto-refresh checkbox.
internal class AutoRefreshRow(private val configurable: DoqaConfigurable) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // The checkbox instance comes from the configurable, which keeps its state.
        row.cell(configurable.autoRefreshBox)
    }
}
