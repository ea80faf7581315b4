/*
 * Removes the case link from the test under the caret.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class UnlinkCaseAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaRunFlows.unlinkCase(it) }
    }

    /**
     * Enabled only for a linked test or one whose annotation lists case ids.
     */
    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean =
        linked(file, project, editor)
}
