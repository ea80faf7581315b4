/*
 * Decodes one escape from a .properties regex match and takes capture group 1 as its body.
 */
package app.draletro.ide.core

/** Раскрывает escape-последовательность: `uXXXX`, `t`, `n`, `r`, `f` или символ как есть. */
internal object PropertiesEscapeText : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val escape = match.groupValues[1]
        return when {
            // Any five-character body is read as u plus four hex digits, so u0041 becomes 0041,
            // then 65, then A.
            escape.length == 5 -> escape.substring(1).toInt(16).toChar().toString()
            else -> when (escape) {
                "t" -> "\t"
                "n" -> "\n"
                "r" -> "\r"
                "f" -> "\u000C"
                else -> escape
            }
        }
    }
}
