// Stand-in for the IntelliJ Platform (not the real one): annotator API (HighlightSeverity, AnnotationHolder, AnnotationBuilder, Annotator).
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val WARNING = HighlightSeverity("WARNING")
        @JvmField
        val ERROR = HighlightSeverity("ERROR")
    }
}

interface AnnotationBuilder {
    fun range(range: TextRange): AnnotationBuilder
    fun create()
}

interface AnnotationHolder {
    fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}
