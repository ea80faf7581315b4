/*
 * Offers DoQA label or tag values as completion items when the caret is inside a label or tag.
 * contextAt, applied to the text before the caret, gives the kind and the typed prefix.
 * DoqaCoverageService supplies the file's label and tag sets, and the set that matches the kind is
 * added in sorted order.
 */
package app.draletro.ide.editor

import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.core.LabelContext
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder

/**
 * Дополнение меток `labels` и тегов `tag` DoQA.
 */
class DoqaLabelCompletion : CompletionContributor() {
    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        if (!supported(parameters.originalFile)) return
        val file = parameters.originalFile.virtualFile
        val document = parameters.editor.document
        val context = contextAt(
            parameters.originalFile.project, file!!, document, textBefore(document, parameters.offset)
        ) ?: return
        val (labels, tags) = DoqaCoverageService.getInstance(parameters.originalFile.project).labelsOf(file, blocking = true)
        val values = if (context.kind == LabelContext.Kind.TAG) tags else labels
        if (values.isEmpty()) {
            // Значений нет — пусть следующий ввод перезапросит дополнения.
            result.restartCompletionOnAnyPrefixChange()
            return
        }
        // Matching uses the prefix from the label context rather than the default word prefix.
        val resultSet = result.withPrefixMatcher(context.prefix)
        val type = if (context.kind == LabelContext.Kind.TAG) "тег DoQA" else "метка DoQA"
        for (value in values.sorted()) {
            resultSet.addElement(LookupElementBuilder.create(value).withTypeText(type, true))
        }
        // stopHere keeps later contributors from adding their own items to this list.
        result.stopHere()
    }
}
