package app.draletro.ide.settings

import com.intellij.ui.dsl.builder.Row

// Row that holds the connection-check button and its status label side by side.
internal class ConnectionCheckRow(private val configurable: DoqaConfigurable) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // The handler calls back into the configurable on each click, so the check uses whatever
        // state it holds then, not at build time.
        row.button("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435") {
            configurable.checkConnection()
        }
        row.cell(configurable.statusLabel)
    }
}
