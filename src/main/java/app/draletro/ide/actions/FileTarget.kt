package app.draletro.ide.actions

import app.draletro.ide.core.TestScanner

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An open editor paired with the file it presents and a scan already parsed. */
data class FileTarget(
    val project: Project,
    val editor: Editor,
    val virtualFile: VirtualFile,
    val scanned: TestScanner.ScannedFile,
)
