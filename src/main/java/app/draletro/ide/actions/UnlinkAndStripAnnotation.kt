package app.draletro.ide.actions

import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.core.AnnotationWriter
import app.draletro.ide.core.TestStatus

import com.intellij.openapi.project.Project

/** Unlinks on the server (when linked there) before stripping the local annotation on the EDT. */
internal class UnlinkAndStripAnnotation(
    val onServer: Boolean,
    val status: TestStatus,
    val caseId: Long,
    val target: TestTarget,
    val edits: List<AnnotationWriter.LineEdit>,
    val project: Project,
) : () -> Unit {
    override fun invoke() {
        // If the server unlink throws, the local edits below never run, so the annotation stays.
        // onServer must only be true when status carries an autotestId.
        if (onServer) DoqaApiClient.fromSettings().unlinkCase(status.autotestId!!, caseId)
        onEdt {
            // The edits are applied to the file form of the test target.
            applyEdits(toFileTarget(target), edits)
            // Coverage state is updated only when the test has an external id.
            status.externalId?.let {
                DoqaCoverageService.getInstance(project).onUnlinked(target.virtualFile, it, caseId)
            }
            hint(target.editor, "Кейс #$caseId отвязан от ${target.test.methodName}.")
        }
    }
}
