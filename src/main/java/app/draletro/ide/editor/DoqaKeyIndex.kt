/*
 * Keeps a per-project map from file URL to the scenario IDs that file declares, so callers can
 * find other files that declare the same ID. update stores keys supplied by the caller. othersWith
 * starts a single background walk over content files, then filters the map and re-checks each hit
 * through currentKeys. Each entry carries a stamp from stampOf, and a file is re-read and
 * re-parsed only when that stamp has moved. When the walk ends, it sets ready and restarts the
 * daemon so highlighting sees the filled map.
 */
package app.draletro.ide.editor

import app.draletro.ide.DoqaScanning
import app.draletro.ide.core.JestProject
import app.draletro.ide.core.TestScanner
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Index of the scenario IDs declared in the project's test files, used to find
 * other files that declare the same ID. The set of indexed files is filled by a
 * one-time background walk over the project content ([ensureStarted]).
 */
@Service(Service.Level.PROJECT)
class DoqaKeyIndex(private val project: Project) : Disposable {

    /** File URL → modification stamp + IDs it declares. */
    private data class Entry(val stamp: Long, val keys: Set<String>)

    /**
     * Keyed by VirtualFile.url. It is written both from the pooled walk thread and by callers of
     * update and currentKeys, hence the concurrent map.
     */
    private val files = ConcurrentHashMap<String, Entry>()
    /**
     * Flips once to true in ensureStarted, so the walk runs at most once per service instance.
     */
    private val started = AtomicBoolean(false)

    /** Whether the background walk over the content has finished. */
    @Volatile var ready = false
        private set

    /** Record per-file identifiers. */
    fun update(file: VirtualFile, keys: Set<String>) {
        // The stamp is taken now, so currentKeys trusts these keys until the document or file
        // changes.
        files[file.url] = Entry(stampOf(file), keys)
    }

    /** Valid indexed files other than [except] that currently declare [key]. */
    fun othersWith(key: String, except: VirtualFile): List<VirtualFile> {
        // Called on every lookup, but only the first call starts the walk, so results can be
        // partial until ready is true.
        ensureStarted()
        val manager = VirtualFileManager.getInstance()
        // The first pass checks only the stored keys and skips except.url, so a file never matches
        // itself. Hits are then resolved back to files, dropping URLs that no longer resolve or
        // are invalid. They are also re-checked with currentKeys, so an entry whose ID was since
        // removed does not count.
        return files.entries.filter { (url, entry) -> url != except.url && key in entry.keys }
            .mapNotNull { (url, _) -> manager.findFileByUrl(url)?.takeIf { it.isValid && key in currentKeys(it) } }
    }

    override fun dispose() {}

    /**
     * ID set of the declaration **as it is in the file now**: through the cache by
     * modification stamp (without re-parsing on every stroke), and on its change — one
     * re-read and re-parse.
     */
    private fun currentKeys(file: VirtualFile): Set<String> {
        val entry = files[file.url]
        // Example: with stored stamp 5 and current stamp 5, the cached keys are returned; after an
        // edit the stamp becomes 6, so the file is re-read and its entry replaced.
        if (entry != null && entry.stamp == stampOf(file)) return entry.keys
        val keys = read(file)
        files[file.url] = Entry(stampOf(file), keys)
        return keys
    }

    /** One-time walk over the project content in the background. */
    private fun ensureStarted() {
        // compareAndSet lets exactly one caller past, even when several threads race here.
        if (!started.compareAndSet(false, true)) return
        ApplicationManager.getApplication().executeOnPooledThread {
            val candidates = mutableListOf<VirtualFile>()
            // Content iteration needs a read action; only the candidate list is built inside it,
            // and parsing happens after it ends.
            ReadAction.run<RuntimeException> {
                if (project.isDisposed) return@run
                ProjectFileIndex.getInstance(project).iterateContent { file ->
                    if (!file.isDirectory && indexed(file)) candidates.add(file)
                    // Returning true keeps the iteration going over all content.
                    true
                }
            }
            for (file in candidates) {
                if (project.isDisposed) return@executeOnPooledThread
                // Files already stored by update or currentKeys during the walk are left as they
                // are.
                if (!files.containsKey(file.url)) files[file.url] = Entry(stampOf(file), read(file))
            }
            // Not reached when the walk stops early because the project was disposed.
            ready = true
            // Re-trigger the analysis now that the index has data.
            ApplicationManager.getApplication().invokeLater {
                // The restart runs later on the UI thread, and the disposed check covers a project
                // closed in the meantime.
                if (!project.isDisposed) DaemonCodeAnalyzer.getInstance(project).restart()
            }
        }
    }

    /** Read and parse the file, returning the scenario IDs it declares. */
    private fun read(file: VirtualFile): Set<String> {
        // Text comes from the cached in-memory document when there is one, so unsaved edits count,
        // and otherwise from disk. An invalid file or a failed load yields an empty set.
        val text = ReadAction.compute<String?, Throwable> {
            if (!file.isValid) return@compute null
            FileDocumentManager.getInstance().getCachedDocument(file)?.text
                ?: runCatching { VfsUtilCore.loadText(file) }.getOrNull()
        } ?: return emptySet()
        val language = TestScanner.languageOf(file.name) ?: return emptySet()
        // A cheap text pre-check: a JS file without "doqa", or another file lacking all three
        // markers, is skipped without a full scan.
        val pinsNothing = if (language.isJs()) {
            !text.contains("doqa")
        } else {
            !text.contains("DoqaId") && !text.contains(".id(") && !text.contains("import id")
        }
        if (pinsNothing) return emptySet()
        // JS files go to TestScanner directly and the rest to DoqaScanning; any exception gives an
        // empty set.
        val scanned = runCatching {
            if (language.isJs()) TestScanner.scan(text, language, file.name)
            else DoqaScanning.scan(project, file, text)
        }.getOrNull() ?: return emptySet()
        return keysOf(scanned)
    }

    /**
     * Stamp of the file **as it is in the editor**: an open document lives in the
     * memory cache, and [read] looks there first. Compared against the stamp stored
     * in the entry, it shows whether the cached keys are up to date.
     */
    private fun stampOf(file: VirtualFile): Long =
        FileDocumentManager.getInstance().getCachedDocument(file)?.modificationStamp
            ?: file.modificationStamp

    /**
     * Every file of a known language is indexed, except that JS files must also lie on a default
     * Jest test path.
     */
    private fun indexed(file: VirtualFile): Boolean {
        val language = TestScanner.languageOf(file.name) ?: return false
        return !(language.isJs()) || JestProject.isDefaultTestPath(file.path)
    }

    companion object {
        fun getInstance(project: Project): DoqaKeyIndex = project.getService(DoqaKeyIndex::class.java)

        /** Scenario IDs of the scanned tests. */
        fun keysOf(scanned: app.draletro.ide.core.TestScanner.ScannedFile): Set<String> =
            scanned.tests.mapNotNull { it.method.doqaId }.toSet()
    }
}
