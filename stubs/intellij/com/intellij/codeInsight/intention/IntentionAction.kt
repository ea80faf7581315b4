// Stand-in for the IntelliJ Platform (not the real one): IntentionAction.
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
    fun getText(): String
    fun getFamilyName(): String
    fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
    fun invoke(project: Project, editor: Editor?, file: PsiFile?)
    fun startInWriteAction(): Boolean
    /**
     * Always EMPTY here, while the platform's default can build a diff preview.
     */
    fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}
