/*
 * Parses a regex match's whole text as a Long; null if non-numeric or overflowing.
 */
package app.draletro.ide.core

private object NumericArgumentValue : (MatchResult) -> Long? {

    override fun invoke(it: MatchResult): Long? = it.value.toLongOrNull()
}
