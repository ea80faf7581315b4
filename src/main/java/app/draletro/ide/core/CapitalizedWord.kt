package app.draletro.ide.core

/** Upper-cases the first character of a word, leaving the rest untouched. */
internal object CapitalizedWord : (String) -> CharSequence {
    /**
     * An empty word is returned as is, so "" never throws on it[0].
     */
    override fun invoke(it: String): CharSequence =
        if (it.isNotEmpty()) it[0].uppercaseChar() + it.substring(1) else it
}
