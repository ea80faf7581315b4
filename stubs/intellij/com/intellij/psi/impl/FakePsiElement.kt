// Stand-in for the IntelliJ Platform (not the real one): FakePsiElement.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class FakePsiElement : PsiElement {
    override val containingFile: PsiFile? get() = getParent().containingFile
    override val project: Project get() = getParent().project
    override val text: String? get() = null
    abstract override fun getParent(): PsiElement
    open fun getName(): String? = null
    open fun getPresentableText(): String? = getName()
    open fun canNavigate(): Boolean = false
    open fun canNavigateToSource(): Boolean = false
    open fun navigate(requestFocus: Boolean) {}
}
