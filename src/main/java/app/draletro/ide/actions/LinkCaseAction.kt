package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent

/** Link a test case to the test at the caret. */
class LinkCaseAction : DoqaEditorAction() {
    /**
     * Does nothing when the caret is not on a test that currently resolves to a file scan.
     */
    override fun actionPerformed(e: AnActionEvent) {
        currentTest(e)?.let { DoqaFlows.linkCase(it) }
    }
}
