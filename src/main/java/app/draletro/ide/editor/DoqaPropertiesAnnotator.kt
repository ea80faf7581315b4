package app.draletro.ide.editor

import app.draletro.ide.core.DoqaProperties
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Highlights known-but-wrong `doqa.properties` lines and shows the reason as a warning. The
 * rules live in [app.draletro.ide.core.DoqaProperties.check].
 */
class DoqaPropertiesAnnotator : Annotator {
    override fun annotate(
        element: PsiElement,
        holder: AnnotationHolder,
    ) {
        // Only the whole file is annotated, so every other PSI element returns at once and each
        // warning is produced once per pass.
        val file = element as? PsiFile ?: return
        if (!isDoqaProperties(file)) return

        val tracked = isTracked(file)
        val text = file.text
        val lines = text.split('\n')
        // Offsets assume a one-character '\n' terminator; for lines "a=1", "b" the starts are 0,
        // 4, 6 (one extra entry past the end).
        val lineStarts = lines.runningFold(0) { start, line -> start + line.length + 1 }

        for (entry in DoqaProperties.parseEntries(lines)) {
            val key = lines[entry.line].substring(entry.key)
            val value = DoqaProperties.joinedValue(lines, entry.line, entry.value.first)
            // Whether the file is tracked is passed in, so the same key and value can be accepted
            // in one file and flagged in another.
            val problem = DoqaProperties.check(key, value, tracked) ?: continue
            // A value-level problem underlines the value; key-level ones, or an empty value, the key.
            val span = if (problem.onKey || entry.value.isEmpty()) entry.key else entry.value
            val start = lineStarts[entry.line]
            // Spans are inclusive column ranges, hence the +1 on the end offset.
            holder.newAnnotation(HighlightSeverity.WARNING, problem.message)
                .range(TextRange(start + span.first, start + span.last + 1))
                .create()
        }
    }

    /** Whether the file is tracked by VCS. */
    private fun isTracked(file: PsiFile): Boolean {
        val vFile = file.virtualFile ?: return false
        val project = file.project
        // A file outside any VCS root counts as untracked before its status is asked for.
        if (ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile) == null) return false
        // Ignored or unversioned files count as untracked.
        val status = FileStatusManager.getInstance(project).getStatus(vFile)
        return status != FileStatus.IGNORED && status != FileStatus.UNKNOWN
    }
}
