package app.draletro.ide.actions

import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.core.TestScanner

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** "Open case" — open the case linked to the test at the caret. Disabled until the caret is on a
 * test that already has a linked case. */
class OpenCaseAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaFlows.openCase(it) }
    }

    /**
     * Enabled only when the caret line maps to a scanned test whose coverage status is linked. A
     * missing file or test counts as disabled.
     */
    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor) =
        file?.scanned?.testAtLine(editor.caretModel.logicalPosition.line)
            ?.let { DoqaCoverageService.getInstance(project).statusOf(file.virtualFile, it).linked }
            ?: false
}
