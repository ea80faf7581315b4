// Stand-in for the IntelliJ Platform (not the real one): a file-level PSI (PsiElement, PsiFile, FileViewProvider, PsiDocumentManager).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val containingFile: PsiFile?
    val project: Project
    val text: String?
    fun getParent(): PsiElement?
}

interface FileViewProvider {
    val document: Document?
}

interface PsiFile : PsiElement {
    override val text: String
    val virtualFile: VirtualFile?
    val viewProvider: FileViewProvider
    val name: String
}

/** Stand-in PSI is read straight from the document, so a commit has nothing to do. */
abstract class PsiDocumentManager {
    abstract fun commitDocument(document: Document)

    companion object {
        private val INSTANCE = object : PsiDocumentManager() {
            override fun commitDocument(document: Document) {}
        }

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = INSTANCE
    }
}
