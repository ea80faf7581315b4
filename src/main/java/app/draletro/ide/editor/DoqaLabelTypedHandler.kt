/*
 * Schedules the completion autopopup when a typed quote puts the caret inside a DoQA label or tag.
 * The typed character is not yet in the document when checkAutoPopup runs, so it is appended to
 * the text before the caret before contextAt is asked.
 */
package app.draletro.ide.editor

import app.draletro.ide.core.TestScanner
import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Открывает всплывающее дополнение при вводе кавычки, когда курсор оказывается
 * внутри метки или тега DoQA — без ручного Ctrl+Пробел.
 */
class DoqaLabelTypedHandler : TypedHandlerDelegate() {
    override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
        // Only the three quote characters can open a label, so any other key returns at once.
        if (charTyped != '"' && charTyped != '\'' && charTyped != '`') return Result.CONTINUE
        if (!supported(file)) return Result.CONTINUE
        val virtualFile = file.virtualFile ?: return Result.CONTINUE
        // Обратная кавычка учитывается только в JS-файлах.
        if (charTyped == '`' && TestScanner.languageOf(virtualFile.name)?.isJs() != true) return Result.CONTINUE
        val before = textBefore(editor.document, editor.caretModel.offset) + charTyped
        if (contextAt(project, virtualFile, editor.document, before) != null)
            AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
        // CONTINUE is returned in every case, so other typed handlers still run.
        return Result.CONTINUE
    }
}
