/*
 * Shows one autotest's run history in a modeless dialog. The table model reads rows straight from
 * runs, and column 0 carries the whole HistoryItem so StatusRenderer can draw its icon and label.
 * Selecting a row passes that run to showRun, which rewrites the console with a header, the error
 * message and the trace. The console is created inside createCenterPanel before the selection
 * listener is attached, and the preselection at the end of that method fills the console on first
 * display.
 */
package app.draletro.ide.ui

import app.draletro.ide.AutotestItem
import app.draletro.ide.DoqaRunIcons
import app.draletro.ide.HistoryItem
import app.draletro.ide.core.RunLabels
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.JBSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.table.AbstractTableModel

/**
 * История прогонов конкретного автотеста: сверху — сетка прогонов (статус, когда, ветка,
 * окружение, длительность), снизу — консоль с сообщением об ошибке и стектрейсом
 * выбранного прогона. Кнопка слева открывает автотест в DoQA, если есть ссылка.
 */
class RunHistoryDialog(
    private val project: Project,
    private val testName: String,
    private val item: AutotestItem,
    private val runs: List<HistoryItem>,
    private val webUrl: String?,
) : DialogWrapper(project, null, false, IdeModalityType.MODELESS) {

    /**
     * Assigned only in createCenterPanel, which DialogWrapper.init() calls, so showRun must not
     * run before init().
     */
    private lateinit var console: ConsoleView

    init {
        title = "DoQA: история прогонов — $testName"
        setOKButtonText("Закрыть")
        // init() builds the panels and actions, so it has to come after the title and button text
        // are set.
        init()
    }

    /**
     * Leaves only the OK action, relabelled "Закрыть", so the dialog has no Cancel button.
     */
    override fun createActions(): Array<Action> = arrayOf(okAction)

    /**
     * The left-side button exists only when webUrl is non-null; otherwise no extra actions are
     * shown.
     */
    override fun createLeftSideActions(): Array<Action> =
        webUrl?.let { url ->
            arrayOf(object : DialogWrapperAction("Открыть в DoQA") {
                override fun doAction(e: ActionEvent?) {
                    BrowserUtil.browse(url)
                }
            })
        } ?: emptyArray()

    override fun createCenterPanel(): JComponent {
        val builder = TextConsoleBuilderFactory.getInstance().createBuilder(project)
        // Installs the project's stack-trace analysis filter extensions on the console before it
        // is built.
        builder.filters(AnalyzeStacktraceUtil.EP_NAME.getExtensions(project))
        console = builder.console
        // Ties the console's lifetime to the dialog so it is disposed when the dialog closes.
        Disposer.register(disposable, console)

        val table = JBTable(Model()).apply {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            setShowGrid(false)
            emptyText.text = "Прогонов пока нет"
            // Column 0 returns the raw HistoryItem (see Model), so it needs this renderer instead
            // of the default text renderer.
            columnModel.getColumn(0).setCellRenderer(StatusRenderer())
            columnModel.getColumn(0).preferredWidth = JBUI.scale(120)
            columnModel.getColumn(1).preferredWidth = JBUI.scale(70)
            columnModel.getColumn(2).preferredWidth = JBUI.scale(130)
            columnModel.getColumn(3).preferredWidth = JBUI.scale(160)
        }
        table.selectionModel.addListSelectionListener {
            // Skips intermediate events while a selection is still adjusting. The row index is
            // used directly as an index into runs, and a selectedRow of -1 gives null, which
            // leaves the console cleared.
            if (!it.valueIsAdjusting) showRun(runs.getOrNull(table.selectedRow))
        }

        val summary = JBLabel(summary()).apply { border = JBUI.Borders.empty(0, 0, 8, 0) }
        val top = JPanel(BorderLayout()).apply {
            add(summary, BorderLayout.NORTH)
            add(JBScrollPane(table), BorderLayout.CENTER)
        }

        val splitter = JBSplitter(true, 0.45f).apply {
            firstComponent = top
            secondComponent = console.component
        }

        // Сразу выбираем первый упавший или сломанный прогон, иначе первую строку.
        val preselect = runs.indexOfFirst { it.status == "failed" || it.status == "broken" }
            .takeIf { it >= 0 } ?: 0
        // For statuses passed, broken, failed, preselect is 1; if every run passed, indexOfFirst
        // gives -1 and the first row is used. Setting the selection fires the listener above, and
        // an empty list selects nothing.
        if (runs.isNotEmpty()) table.setRowSelectionInterval(preselect, preselect)

        return JPanel(BorderLayout()).apply {
            add(splitter, BorderLayout.CENTER)
            preferredSize = Dimension(JBUI.scale(820), JBUI.scale(560))
        }
    }

    override fun getDimensionServiceKey(): String = "DoQA.RunHistoryDialog"

    /**
     * Joins the available facts with a middle dot and falls back to the test id when none apply. A
     * null runsCounted is passed on as 0.
     */
    private fun summary(): String {
        val parts = mutableListOf<String>()
        item.stabilityPercent?.let { pct -> parts += "Стабильность $pct% ${DoqaRunIcons.ofRuns(item.runsCounted ?: 0)}" }
        DoqaRunIcons.stateLabel(item.state)?.let { parts += it }
        if (item.isQuarantined && item.state != "quarantined") parts += "В карантине"
        if (item.ticks.isNotEmpty()) parts += "История: ${DoqaRunIcons.strip(item.ticks)} (" +
            "${RunLabels.stripLegend(item.ticks, item.lastRunStatus)})"
        return parts.joinToString("  ·  ").ifEmpty { "Автотест #${item.id}" }
    }

    /**
     * Clears the console first, so a null run simply empties it.
     */
    private fun showRun(run: HistoryItem?) {
        console.clear()
        if (run == null) return

        // listOfNotNull drops any absent field. The run number falls back to runId, and the commit
        // SHA is cut to its first 10 characters.
        val header = listOfNotNull(
            "Прогон " + (run.runNumber?.let { "#$it" } ?: "id ${run.runId}"),
            DoqaRunIcons.statusLabel(run.status),
            DoqaRunIcons.parseTime(run.createdAt)?.let(DoqaRunIcons::formatTime),
            run.branch?.let { "ветка $it" },
            run.commitSha?.take(10),
            run.environment,
        ).joinToString(" · ")
        console.print("$header\n\n", ConsoleViewContentType.SYSTEM_OUTPUT)

        val msg = run.errorMessage?.takeIf { it.isNotBlank() }
        val trace = run.errorTrace?.takeIf { it.isNotBlank() }
        when {
            msg == null && trace == null -> {
                console.print(
                    if (run.status == "passed") "Прогон пройден." else "Сообщения об ошибке нет.",
                    ConsoleViewContentType.NORMAL_OUTPUT,
                )
                return
            }
            else -> {
                // Prints the message only when the trace does not already contain its first line.
                // For a message "AssertionError: x" inside a trace that starts with the same line,
                // only the trace is printed.
                if (msg != null && (trace == null || !trace.contains(msg.lines().first()))) {
                    console.print("$msg\n\n", ConsoleViewContentType.ERROR_OUTPUT)
                }
                if (trace != null) console.print("$trace\n", ConsoleViewContentType.ERROR_OUTPUT)
            }
        }
        // Returns the view to the top so the header is visible after long traces.
        console.scrollTo(0)
    }

    private inner class Model : AbstractTableModel() {
        /**
         * Column order must match the indexes in getValueAt and the width settings in
         * createCenterPanel.
         */
        private val columns = arrayOf("Результат", "Прогон", "Когда", "Ветка", "Окружение", "Длительность")
        override fun getRowCount() = runs.size
        override fun getColumnCount() = columns.size
        override fun getColumnName(column: Int) = columns[column]
        override fun getValueAt(row: Int, column: Int): Any? {
            val run = runs[row]
            return when (column) {
                0 -> run
                1 -> run.runNumber?.let { "#$it" } ?: run.runId.toString()
                2 -> DoqaRunIcons.parseTime(run.createdAt)?.let(DoqaRunIcons::formatTime) ?: ""
                3 -> run.branch.orEmpty()
                4 -> run.environment.orEmpty()
                5 -> run.duration?.let(::duration) ?: ""
                else -> null
            }
        }
    }

    private class StatusRenderer : ColoredTableCellRenderer() {
        override fun customizeCellRenderer(
            table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int,
        ) {
            // Anything other than a HistoryItem leaves the cell blank.
            val run = value as? HistoryItem ?: return
            icon = DoqaRunIcons.statusIcon(run.status)
            append(DoqaRunIcons.statusLabel(run.status))
            if (run.isFlaky) append("  Нестабильный", SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES)
        }
    }

    private companion object {
        /**
         * Examples: 850 gives "850 мс", 12340 gives "12.3 с", and 125000 gives "2 мин 5 с".
         * Formatting with %.1f uses the default locale, so the decimal separator may be a comma.
         */
        fun duration(ms: Long): String = when {
            ms < 1_000 -> "$ms мс"
            ms < 60_000 -> "%.1f с".format(ms / 1000.0)
            else -> "${ms / 60_000} мин ${(ms % 60_000) / 1000} с"
        }
    }
}
