package app.draletro.ide.core

// Trims a TOML value and strips one pair of surrounding double or single quotes.
internal object TomlUnquote : (String) -> CharSequence {
    /**
     * Double quotes are removed before single ones, so "'x'" loses both pairs, but '"x"' keeps its
     * inner double quotes.
     */
    override fun invoke(value: String): CharSequence =
        value.trim().removeSurrounding("\"").removeSurrounding("'")
}
