/*
 * Offers completion in `doqa.properties` by reading only the current line from its start up to the
 * caret. With no `=` or `:` before the caret, the caret counts as being in a key, and the keys in
 * `DoqaProperties.KEYS` that the document does not already set are offered. Otherwise the text
 * before the separator names the key, and that key's accepted values are offered. Each branch sets
 * its own prefix matcher so the typed fragment drives the filtering.
 */
package app.draletro.ide.editor

import app.draletro.ide.core.DoqaProperties
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder

/** Completion for `doqa.properties`: remaining recognised keys before `=` or `:`, known values after. */
class DoqaPropertiesCompletion : CompletionContributor() {
    override fun fillCompletionVariants(
        parameters: CompletionParameters,
        result: CompletionResultSet,
    ) {
        if (!isDoqaProperties(parameters.originalFile)) return

        val document = parameters.editor.document
        val lineStart = document.getLineStartOffset(document.getLineNumber(parameters.offset))
        val beforeCursor = document.charsSequence.subSequence(lineStart, parameters.offset).toString()

        // The first `=` or `:` is the separator, so in `url=http:` the split falls at index 3.
        val separator = beforeCursor.indexOfFirst { it == '=' || it == ':' }
        if (separator < 0) {
            // Key position: offer the recognised keys that are not set yet.
            val text = document.text
            val lines = text.lines()
            // Present keys go through `keyOf`, so unrecognised keys are left out of the set.
            val present =
                DoqaProperties.parseEntries(lines)
                    .mapNotNull { DoqaProperties.keyOf(lines[it.line].substring(it.key))?.name }
                    .toSet()
            // Trimming lets an indented key still match its prefix.
            val keys = result.withPrefixMatcher(beforeCursor.trim())
            for (key in DoqaProperties.KEYS.filter { it.name !in present }) {
                keys.addElement(LookupElementBuilder.create(key.name).withTypeText(key.description, true))
            }
            return
        }

        // Value position: offer that key's accepted values.
        val key = DoqaProperties.keyOf(beforeCursor.substring(0, separator)) ?: return
        // For `mode = fa` the prefix is `fa`, since spaces after the separator are dropped.
        val values = result.withPrefixMatcher(beforeCursor.substring(separator + 1).trimStart())
        for (value in DoqaProperties.valuesOf(key)) {
            values.addElement(LookupElementBuilder.create(value))
        }
    }
}
