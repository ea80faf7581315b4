/*
 * Fetches the full card for a picked case hit inside a DoQA task, then inserts a draft test built
 * from it on the EDT.
 */
package app.draletro.ide.actions

import app.draletro.ide.CaseHit
import app.draletro.ide.DoqaApiClient

import com.intellij.openapi.project.Project

internal class DraftTestFromCase(
    private val project: Project,
    private val target: FileTarget,
) : (CaseHit) -> Unit {
    override fun invoke(hit: CaseHit) {
        runDoqaTask(project, "DoQA: кейс #${hit.id}…") {
            val card = DoqaApiClient.fromSettings().getCase(hit.id)
            onEdt {
                // The editor may close while the card is being fetched.
                if (!target.editor.isDisposed) DoqaRunFlows.insertDraft(target, card)
            }
        }
    }
}
