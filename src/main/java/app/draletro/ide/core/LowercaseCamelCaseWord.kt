/*
 * Lower-cases a regex match's whole text with the root locale, whatever the device language.
 */
package app.draletro.ide.core

import java.util.Locale

import kotlin.text.MatchResult

internal object LowercaseCamelCaseWord : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value.lowercase(Locale.ROOT)
}
