/*
 * Gives each DoQA intention the same family name, no write action and an empty preview. Both
 * availability and invocation resolve a `TestTarget` from the caret through `testOnSignature`.
 * Without an editor or a test signature at the caret, the intention is unavailable and does
 * nothing.
 */
package app.draletro.ide.intentions

import app.draletro.ide.actions.TestTarget
import app.draletro.ide.actions.testOnSignature
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Shared wiring for the DoQA editor intentions; each one only decides availability and the action. */
abstract class DoqaIntention : IntentionAction {
    override fun getFamilyName(): String = "DoQA"

    /**
     * `run` executes outside a write action, so any edit must start its own.
     */
    override fun startInWriteAction(): Boolean = false

    override fun generatePreview(
        project: Project,
        editor: Editor,
        file: PsiFile,
    ): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

    override fun isAvailable(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ): Boolean {
        val target = editor?.let { testOnSignature(project, it) } ?: return false
        return isAvailableFor(target)
    }

    override fun invoke(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ) {
        // The target is resolved again here rather than carried over from `isAvailable`.
        val target = editor?.let { testOnSignature(project, it) } ?: return
        run(target)
    }

    protected open fun isAvailableFor(target: TestTarget): Boolean = true

    protected abstract fun run(target: TestTarget)
}
