/*
 * Shows the run history of the test under the caret.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class ShowRunHistoryAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaRunFlows.showHistory(it) }
    }

    /**
     * Needs no case link: any scanned test on the caret's line enables it.
     */
    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean =
        file?.scanned?.testAtLine(editor.caretModel.logicalPosition.line) != null
}
