/*
 * Editor action that pins the id of the test at the caret: currentTest resolves the test, showing
 * a hint on failure, and DoqaFlows.pinId does the work.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Pin the DoQA id of the test at the caret. */
class PinDoqaIdAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val target = currentTest(e) ?: return
        DoqaFlows.pinId(target)
    }

    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean {
        if (file == null) return false
        // The text names the Jest or language id marker.
        e.presentation.text = "Закрепить ${idMarkerTitle(file.scanned)} у теста"
        return true
    }
}
