/*
 * Turns a case id into an unlink confirmation for a fixed target.
 */
package app.draletro.ide.actions

internal class ConfirmUnlinkFor(private val target: TestTarget) : (Long) -> Unit {
    override fun invoke(caseId: Long) {
        DoqaRunFlows.confirmUnlink(target, caseId)
    }
}
