// Stand-in for the IntelliJ Platform (not the real one): completion (parameters, result set, contributor, confidence).
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ThreeState

class CompletionParameters(val originalFile: PsiFile, val editor: Editor, val offset: Int)

abstract class CompletionResultSet(val prefix: String) {
    abstract fun withPrefixMatcher(prefix: String): CompletionResultSet
    abstract fun addElement(element: LookupElement)
    abstract fun stopHere()
    abstract fun restartCompletionOnAnyPrefixChange()
}

abstract class CompletionContributor {
    /**
     * Does nothing here, while the platform's version runs the providers registered through
     * extend().
     */
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

abstract class CompletionConfidence {
    open fun shouldSkipAutopopup(contextElement: PsiElement, psiFile: PsiFile, offset: Int): ThreeState = ThreeState.UNSURE
}
