/*
 * Base for editor actions. Update enables an action only when there is a project, an editor and a
 * file that DoqaScanning supports, and the updateFor hook accepts the fileTarget built from that
 * project and editor. Subclasses supply actionPerformed.
 */
package app.draletro.ide.actions

import app.draletro.ide.DoqaScanning

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class DoqaEditorAction : AnAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // The && chain short-circuits, so isSupported runs only on a non-null file.
        val supported = e.project != null &&
            e.getData(CommonDataKeys.EDITOR) != null &&
            file != null &&
            DoqaScanning.isSupported(file)

        // The !! assertions are reached only when supported is true, because && skips the call
        // otherwise.
        val enabled = supported && updateFor(
            e,
            fileTarget(e.project!!, e.getData(CommonDataKeys.EDITOR)!!),
            e.project!!,
            e.getData(CommonDataKeys.EDITOR)!!,
        )
        e.presentation.isEnabled = enabled
        // В контекстном меню редактора недоступное действие скрывается.
        if (e.place == ActionPlaces.EDITOR_POPUP) {
            e.presentation.isVisible = enabled
        }
    }

    /**
     * By default any non-null fileTarget result is accepted, and overrides can add checks.
     */
    protected open fun updateFor(
        e: AnActionEvent,
        file: FileTarget?,
        project: Project,
        editor: Editor,
    ): Boolean = file != null
}
