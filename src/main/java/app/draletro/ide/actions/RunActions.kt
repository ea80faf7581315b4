package app.draletro.ide.actions

import app.draletro.ide.DoqaCoverageService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Тест под курсором привязан к кейсу DoQA или указывает id кейсов в аннотации. */
internal fun linked(file: FileTarget?, project: Project, editor: Editor): Boolean {
    // Returns false when there is no file target or no test at the caret line.
    val scanned = file?.scanned ?: return false
    val current = scanned.testAtLine(editor.caretModel.logicalPosition.line) ?: return false
    val status = DoqaCoverageService.getInstance(project).statusOf(file.virtualFile, current)
    // An annotation listing case ids counts as linked even if the coverage service reports no
    // link.
    return status.linked || status.annotatedCaseIds.isNotEmpty()
}
