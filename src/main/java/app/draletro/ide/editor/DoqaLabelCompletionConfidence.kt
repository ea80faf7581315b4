/*
 * Tells the completion engine not to skip the autopopup when the text before the offset forms a
 * DoQA label or tag context; everywhere else it returns UNSURE and leaves the decision to other
 * handlers.
 */
package app.draletro.ide.editor

import com.intellij.codeInsight.completion.CompletionConfidence
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ThreeState

/**
 * Не даёт пропустить автовсплытие дополнений внутри метки или тега DoQA.
 */
class DoqaLabelCompletionConfidence : CompletionConfidence() {
    override fun shouldSkipAutopopup(contextElement: PsiElement, psiFile: PsiFile, offset: Int): ThreeState {
        if (!supported(psiFile)) return ThreeState.UNSURE
        val document = psiFile.viewProvider.document ?: return ThreeState.UNSURE
        val file = psiFile.virtualFile ?: return ThreeState.UNSURE
        return if (contextAt(psiFile.project, file, document, textBefore(document, offset)) != null)
            ThreeState.NO
        else
            ThreeState.UNSURE
    }
}
