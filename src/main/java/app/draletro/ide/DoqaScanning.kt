package app.draletro.ide

import app.draletro.ide.core.JestScanner
import app.draletro.ide.core.PytestProject
import app.draletro.ide.core.PythonScanner
import app.draletro.ide.core.TestScanner
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * The IDE-side binding of the scanners: resolves the pytest and Jest search boundary through the VFS and
 * caches results per (file url, document stamp).
 */
internal object DoqaScanning {

    fun isSupported(file: VirtualFile): Boolean =
        TestScanner.languageOf(file.name) != null

    /**
     * Scans a live [document]'s in-editor text, so unsaved edits are reflected.
     * Cached per (file url, document stamp).
     */
    fun scan(project: Project, file: VirtualFile, document: Document): TestScanner.ScannedFile? {
        if (!isSupported(file)) return null
        val stamp = document.modificationStamp
        // A stamp match returns the cached result, so repeated calls on an unchanged document skip
        // rescanning.
        scans[file.url]?.let { if (it.first == stamp) return it.second }
        // Scanner exceptions are swallowed and nothing is cached, so a failing file is retried on
        // the next call.
        val scanned = try {
            scan(project, file, document.text)
        } catch (ignored: Exception) {
            null
        } ?: return null
        scans[file.url] = stamp to scanned
        return scanned
    }

    fun scan(project: Project, file: VirtualFile, text: String): TestScanner.ScannedFile? {
        val language = TestScanner.languageOf(file.name) ?: return null
        // Python and Jest need the project boundary and file access for pytest and Jest config
        // lookup. Java and Kotlin scan the text alone.
        if (language.isJs()) return JestScanner.scanFile(text, file.path, searchBoundary(project, file), VfsFileSystem)
        if (language != TestScanner.Language.PYTHON) return TestScanner.scan(text, language)
        return PythonScanner.scanFile(text, file.path, searchBoundary(project, file), VfsFileSystem)
    }

    /**
     * Keyed by file url with one entry per file, so a newer stamp replaces the old entry. Entries
     * are never evicted.
     */
    private val scans = ConcurrentHashMap<String, Pair<Long, TestScanner.ScannedFile>>()

    // The outermost content root (or the project base path) containing the file; roots are read
    // under a read action.
    private fun searchBoundary(project: Project, file: VirtualFile): String? {
        val roots = ReadAction.compute<List<String>, RuntimeException> {
            // A disposed project contributes no roots, leaving only the base path.
            if (project.isDisposed) emptyList()
            else ProjectRootManager.getInstance(project).contentRoots.map { it.path }
        }
        // Trailing slashes are trimmed so the "$it/" prefix test cannot match a sibling such as
        // "/a/bc" for root "/a/b".
        val candidates = (roots + listOfNotNull(project.basePath)).map { it.trimEnd('/') }
        // The shortest matching prefix is the outermost root. Null means the file lies outside
        // every root.
        return candidates.filter { file.path.startsWith("$it/") }.minByOrNull { it.length }
    }

    /** Local VFS access for the pytest and Jest scanners; only valid non-directory files count as files. */
    private object VfsFileSystem : PytestProject.FileSystem {
        override fun isFile(path: String): Boolean =
            LocalFileSystem.getInstance().findFileByPath(path)?.let { it.isValid && !it.isDirectory } ?: false

        override fun readText(path: String): String? {
            val vf = LocalFileSystem.getInstance().findFileByPath(path) ?: return null
            // Read failures become null, which the scanner treats as an unreadable file.
            return try {
                VfsUtilCore.loadText(vf)
            } catch (ignored: Exception) {
                null
            }
        }
    }
}
