/*
 * Refreshes coverage statuses for the file in the editor inside runDoqaTask, then shows a hint
 * with how many tests the scan found.
 */
package app.draletro.ide.actions

import app.draletro.ide.DoqaCoverageService
import com.intellij.openapi.actionSystem.AnActionEvent

class RefreshStatusesAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val target = currentFile(e) ?: return
        // Stops silently when no space resolves for this file.
        if (resolveSpace(target.project, target.virtualFile) == null) return
        runDoqaTask(target.project, "DoQA: обновление статусов…") {
            DoqaCoverageService.getInstance(target.project).refresh(target.virtualFile, target.scanned, true)
            hint(target.editor, "Статусы обновлены: тестов в файле — ${target.scanned.tests.size}")
        }
    }
}
