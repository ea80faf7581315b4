/*
 * Returns a regex match's text lower-cased with Locale.ROOT, unaffected by the default locale.
 */
package app.draletro.ide.core

import java.util.Locale

import kotlin.text.MatchResult

internal object LowercaseSnakeCaseWord : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value.lowercase(Locale.ROOT)
}
