// Stand-in for the IntelliJ Platform (not the real one): console filters and hyperlinks (the host prints links and opens them with 'link N').
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn

interface HyperlinkInfo {
    fun navigate(project: Project)
}

class OpenFileHyperlinkInfo(val project: Project, val file: VirtualFile, val line: Int, val column: Int) : HyperlinkInfo {
    override fun navigate(project: Project) = StandIn.host.navigate(file, line, column)

    override fun toString() = StandIn.host.relativePath(file) + ":${line + 1}:${column + 1}"
}

interface Filter {
    fun applyFilter(line: String, entireLength: Int): Result?

    open class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

    class Result(items: List<ResultItem>) : ResultItem(
        items.firstOrNull()?.highlightStartOffset ?: 0,
        items.firstOrNull()?.highlightEndOffset ?: 0,
        items.firstOrNull()?.hyperlinkInfo,
    ) {
        val resultItems: List<ResultItem> = items
    }
}

abstract class TextConsoleBuilder {
    abstract val console: ConsoleView
    abstract fun filters(filters: List<Filter>)
}

abstract class TextConsoleBuilderFactory {
    abstract fun createBuilder(project: Project): TextConsoleBuilder

    companion object {
        private val INSTANCE = object : TextConsoleBuilderFactory() {
            override fun createBuilder(project: Project): TextConsoleBuilder = object : TextConsoleBuilder() {
                private val filters = ArrayList<Filter>()
                override val console: ConsoleView get() = standin.StandInConsole(filters.toList())
                override fun filters(filters: List<Filter>) {
                    this.filters.addAll(filters)
                }
            }
        }

        @JvmStatic
        fun getInstance(): TextConsoleBuilderFactory = INSTANCE
    }
}
