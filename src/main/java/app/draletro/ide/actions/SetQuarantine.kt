/*
 * Sets or clears quarantine for one autotest on the server, mirrors it in local coverage state,
 * then reports the outcome in the editor.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService

import com.intellij.openapi.project.Project

internal class SetQuarantine(
    private val item: AutotestItem,
    private val quarantine: Boolean,
    private val reason: String?,
    private val target: TestTarget,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        DoqaApiClient.fromSettings().setQuarantine(listOf(item.id), quarantine, reason)
        // The local update needs the external id, so an item without one changes only on the
        // server.
        item.externalId?.let {
            DoqaCoverageService.getInstance(project).onQuarantine(target.virtualFile, it, quarantine)
        }
        hint(target.editor, if (quarantine) "${target.test.methodName} в карантине."
        else "${target.test.methodName} снят с карантина.")
    }
}
