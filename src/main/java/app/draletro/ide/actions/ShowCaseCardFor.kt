/*
 * Opens the case card for a given case id in the target's editor.
 */
package app.draletro.ide.actions

internal class ShowCaseCardFor(private val target: TestTarget) : (Long) -> Unit {
    override fun invoke(caseId: Long) {
        DoqaRunFlows.showCaseCard(target.project, target.editor, target.virtualFile, caseId)
    }
}
