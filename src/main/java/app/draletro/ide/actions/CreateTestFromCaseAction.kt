/*
 * Passes currentFile's result to DoqaRunFlows.createTestFromCase, doing nothing when it returns
 * null.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent

class CreateTestFromCaseAction : DoqaEditorAction() {
    override fun actionPerformed(e: AnActionEvent) {
        DoqaRunFlows.createTestFromCase(currentFile(e) ?: return)
    }
}
