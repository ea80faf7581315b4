package app.draletro.ide

import app.draletro.ide.actions.DoqaRunFlows
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement

/**
 * «Перейти к объявлению» по номеру кейса внутри аннотации с кейсами теста → карточка кейса
 * ([app.draletro.ide.actions.DoqaRunFlows.showCaseCard]). Вне такой аннотации провайдер ничего не
 * перехватывает. Граница «внутри аннотации» — по `caseIdsSpan` метода или класса теста.
 */
class DoqaCaseIdNavigation : GotoDeclarationHandler {
    override fun getGotoDeclarationTargets(source: PsiElement?, offset: Int, editor: Editor): Array<PsiElement>? {
        if (source == null) return null
        val file = source.containingFile?.virtualFile ?: return null
        if (!DoqaScanning.isSupported(file)) return null
        val caseId = caseIdAt(editor, file, offset) ?: return null
        return arrayOf(CaseTarget(source, editor, file, caseId))
    }

    /**
     * Целое под курсором, если строка попадает в `caseIdsSpan` метода или класса одного из тестов
     * файла и это число есть среди его `caseIds`.
     */
    private fun caseIdAt(editor: Editor, file: VirtualFile, offset: Int): Long? {
        val project = editor.project ?: return null
        val document = editor.document
        val text = document.charsSequence
        // Offsets outside the text yield no target, which also covers an offset equal to the text
        // length at the very end of the file.
        if (offset !in text.indices) return null
        var start = offset
        var end = offset
        // Widen left and right over adjacent digits, so a caret anywhere inside "1234" selects the
        // whole number.
        while (start > 0 && text[start - 1].isDigit()) start--
        while (end < text.length && text[end].isDigit()) end++
        if (start == end) return null
        // A digit run too long for a Long gives null here instead of throwing, so navigation
        // simply falls through.
        val id = text.subSequence(start, end).toString().toLongOrNull() ?: return null
        val line = document.getLineNumber(offset)
        val scan = DoqaScanning.scan(project, file, document) ?: return null
        val inAnnotation = scan.tests.asSequence()
            .flatMap { sequenceOf(it.method, it.enclosingClass) }
            .any { markers ->
                val span = markers.caseIdsSpan ?: return@any false
                // The match is by line only, so any number on a line of the annotation counts,
                // provided it is also one of that test's caseIds.
                line in span.line..span.endLine && id in markers.caseIds
            }
        return id.takeIf { inAnnotation }
    }

    /**
     * Цель «карточка кейса». Полноценный PSI-объект не нужен — [FakePsiElement] с собственным
     * `navigate`, который открывает карточку; родитель = исходный элемент.
     */
    private class CaseTarget(
        private val source: PsiElement,
        private val editor: Editor,
        private val file: VirtualFile,
        private val caseId: Long,
    ) : FakePsiElement() {
        /**
         * The parent is the source element, so the IDE treats the target as belonging to the file
         * under the caret.
         */
        override fun getParent(): PsiElement = source
        override fun getName(): String = "#$caseId"
        override fun getPresentableText(): String = "Кейс DoQA #$caseId"
        override fun canNavigate(): Boolean = true
        override fun canNavigateToSource(): Boolean = true
        override fun navigate(requestFocus: Boolean) {
            // The card opens only while the editor still has a project; otherwise navigation does
            // nothing.
            editor.project?.let { DoqaRunFlows.showCaseCard(it, editor, file, caseId) }
        }
    }
}
