package app.draletro.ide.actions

import app.draletro.ide.core.TestScanner
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Тест вместе с проектом, редактором и просканированным файлом, в котором он найден. */
data class TestTarget(
    val project: Project,
    val editor: Editor,
    val virtualFile: VirtualFile,
    val scanned: TestScanner.ScannedFile,
    val test: TestScanner.ScannedTest,
)
