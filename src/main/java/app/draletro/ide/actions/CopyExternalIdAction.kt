/*
 * Copies the current test's external ID via DoqaFlows, doing nothing when currentTest returns
 * null.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent

class CopyExternalIdAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        DoqaFlows.copyExternalId(currentTest(e) ?: return)
    }
}
