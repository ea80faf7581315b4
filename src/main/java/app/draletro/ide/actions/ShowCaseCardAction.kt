/*
 * Opens the case card for the test under the caret.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class ShowCaseCardAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaRunFlows.showCaseCard(it) }
    }

    /**
     * Enabled only when the test is linked or its annotation lists case ids.
     */
    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean =
        linked(file, project, editor)
}
