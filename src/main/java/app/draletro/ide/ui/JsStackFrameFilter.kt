/*
 * Scans each console line for JS/TS stack frames and turns every resolvable one into a hyperlink
 * that opens the file at that line and column. Frame paths go through resolve, which tries
 * absolute paths directly, then relative paths under the project base path and content roots, and
 * finally the file-name index outside dumb mode.
 */
package app.draletro.ide.ui

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import kotlin.math.max

/**
 * Linkifies `path:line:col` stack frames of JS/TS files in console output,
 * skipping frames that point into node_modules.
 */
class JsStackFrameFilter(private val project: Project) : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        // entireLength is the offset just past this line in the whole console text, so
        // entireLength 120 with a 40-character line puts the line start at 80.
        val lineStart = entireLength - line.length
        val items = FRAME.findAll(line).mapNotNull { m ->
            val path = m.groupValues[1].replace('\\', '/')
            if ("node_modules/" in path) return@mapNotNull null
            val vf = resolve(path) ?: return@mapNotNull null
            val lineNum = m.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            // A missing or unparseable column falls back to 1, which becomes column 0.
            val col = m.groupValues[3].toIntOrNull() ?: 1
            if (lineNum < 1) return@mapNotNull null
            // Clickable span = the file path and its :line part, without the column.
            Filter.ResultItem(
                lineStart + m.range.first,
                lineStart + m.groups[2]!!.range.last + 1,
                OpenFileHyperlinkInfo(project, vf, lineNum - 1, max(0, col - 1)),
            )
        }.toList()
        // Returning null tells the console that nothing on this line is linked.
        return if (items.isEmpty()) null else Filter.Result(items)
    }

    private fun resolve(path: String): VirtualFile? {
        val fs = LocalFileSystem.getInstance()
        // Backslashes were already turned into slashes, so DRIVE only needs to match a
        // forward-slash form like C:/.
        if (path.startsWith("/") || DRIVE.containsMatchIn(path)) return fs.findFileByPath(path)
        // Relative: try the project base path first, then every content root.
        val roots = listOfNotNull(project.basePath) +
            runCatching { ProjectRootManager.getInstance(project).contentRoots.map { it.path } }
                .getOrElse { emptyList() }
        roots.firstNotNullOfOrNull { fs.findFileByPath("${it.trimEnd('/')}/$path") }?.let { return it }
        // The file-name index cannot be queried while indexing runs, so the lookup stops here.
        if (DumbService.isDumb(project)) return null
        // Last resort: index-backed file-name search. A path with directories
        // must match as a suffix; only a unique match is accepted.
        val name = path.substringAfterLast('/')
        // Index failures yield no link rather than an exception, and two matching files count as
        // ambiguous.
        return runCatching {
            FilenameIndex.getVirtualFilesByName(name, GlobalSearchScope.projectScope(project))
                .filter { it.path.endsWith("/$path") || !path.contains('/') }
        }.getOrElse { emptyList() }.singleOrNull()
    }

    private companion object {
        // path:line:col of a .js/.jsx/.ts/.tsx/.mjs/.cjs/.mts/.cts file; the
        // lookbehind stops matches that start inside another token.
        val FRAME = Regex("""(?<![\p{L}\p{N}_/\\.@-])((?:[A-Za-z]:)?[/\\]?(?:[\p{L}\p{N}_.@-]+[/\\])*[\p{L}\p{N}_.@-]+\.[cm]?[jt]sx?):(\d+):(\d+)""")
        val DRIVE = Regex("^[A-Za-z]:/")
    }
}
