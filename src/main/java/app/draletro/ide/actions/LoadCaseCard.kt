package app.draletro.ide.actions

import app.draletro.ide.CaseCard
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaApiException
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.DoqaSpaces
import app.draletro.ide.SpaceRef
import app.draletro.ide.ui.CaseCardPopup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Loads the case card (falling back to the cached one when offline) and shows it in a popup. */
internal class LoadCaseCard(
    val caseId: Long,
    val cached: CaseCard?,
    val project: Project,
    val file: VirtualFile,
    val editor: Editor,
    val space: SpaceRef,
) : () -> Unit {
    override fun invoke() {
        val card = try {
            DoqaApiClient.fromSettings().getCase(caseId)
        } catch (e: DoqaApiException) {
            // Offline: a status-0 error that isn't a settings problem falls back to the cached card.
            if (e.status == 0 && !e.needsSettings && cached != null) cached else throw e
        }
        // Remember a freshly fetched card.
        if (card !== cached) DoqaCoverageService.getInstance(project).rememberCase(file, card)
        onEdt {
            // The editor may have closed during the fetch, so the popup is skipped then.
            if (!editor.isDisposed) CaseCardPopup.show(editor, card, DoqaSpaces.caseUrl(space, caseId))
        }
    }
}
