/*
 * Places the configurable's shared space combo box in a UI DSL row, sized to 36 columns, with
 * fixed help text attached.
 */
package app.draletro.ide.settings

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.columns

// Row that shows the space combo box and its comment.
internal class DefaultSpaceRow(private val configurable: DoqaConfigurable) : (Row) -> Unit {
    /**
     * Reads spaceBox from the configurable, so that component must exist before this row is built.
     */
    override fun invoke(row: Row) {
        row.cell(configurable.spaceBox).columns(36)
            .comment("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u0430\u0432\u0442\u043e\u0442\u0435\u0441\u0442\u043e\u0432 \u0438 \u043f\u043e\u0438\u0441\u043a \u043a\u0435\u0439\u0441\u043e\u0432 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u0432 \u044d\u0442\u043e\u043c space")
    }
}
