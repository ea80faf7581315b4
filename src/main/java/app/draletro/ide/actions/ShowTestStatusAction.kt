/*
 * Shows the status of the caret's test and does nothing when none is found.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent

class ShowTestStatusAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaFlows.showStatus(it) }
    }
}
