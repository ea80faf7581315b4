// Stand-in for the IntelliJ Platform (not the real one): TypedHandlerDelegate.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
    enum class Result { STOP, CONTINUE, DEFAULT }

    open fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE
}
