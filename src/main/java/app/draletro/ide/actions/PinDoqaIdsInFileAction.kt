/*
 * Editor action that pins ids for every test in the open file: currentFile resolves the file,
 * showing a hint on failure, and DoqaFlows.pinIdsInFile does the work.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Pin the DoQA ids of every test in the active file. */
class PinDoqaIdsInFileAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val target = currentFile(e) ?: return
        DoqaFlows.pinIdsInFile(target)
    }

    override fun updateFor(e: AnActionEvent, file: FileTarget?, project: Project, editor: Editor): Boolean {
        if (file == null) return false
        e.presentation.text = "Закрепить ${idMarkerTitle(file.scanned)} во всём файле"
        // Unlike the single-test action, a file with no scanned tests returns false.
        return file.scanned.tests.isNotEmpty()
    }
}
