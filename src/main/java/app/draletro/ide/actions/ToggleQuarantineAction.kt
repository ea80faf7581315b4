/*
 * Toggles quarantine for the test under the caret.
 */
package app.draletro.ide.actions

import app.draletro.ide.DoqaCoverageService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class ToggleQuarantineAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaRunFlows.toggleQuarantine(it) }
    }

    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean {
        // Any test on the caret's line enables the action; with none, it returns false and the
        // label is left unchanged.
        val current = file?.scanned?.testAtLine(editor.caretModel.logicalPosition.line) ?: return false
        val item = DoqaCoverageService.getInstance(project).itemOf(file.virtualFile, current)
        // A missing coverage item counts as not quarantined, so the label offers to quarantine.
        e.presentation.text = if (item?.isQuarantined == true) "Снять с карантина" else "Поместить в карантин…"
        return true
    }
}
