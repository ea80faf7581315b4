// Stand-in for the IntelliJ Platform (not the real one): FileDocumentManager, FileEditor, FileEditorManager, FileEditorManagerListener.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn
import javax.swing.JComponent

/** Maps the project folder's files to documents; the stand-in writes documents back to disk on save. */
abstract class FileDocumentManager {
    abstract fun getDocument(file: VirtualFile): Document?
    abstract fun getCachedDocument(file: VirtualFile): Document?
    abstract fun getFile(document: Document): VirtualFile?
    abstract fun requestWriting(document: Document, project: Project?): Boolean
    abstract fun saveAllDocuments()

    companion object {
        @JvmStatic
        fun getInstance(): FileDocumentManager = StandIn.host.documents
    }
}

interface FileEditor : Disposable {
    val component: JComponent
}

abstract class FileEditorManager

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
}
