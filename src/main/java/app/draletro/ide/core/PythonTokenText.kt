/*
 * Maps a PythonLexer.Token to its source text as a reusable function value.
 */
package app.draletro.ide.core

internal object PythonTokenText : (PythonLexer.Token) -> CharSequence {

    override fun invoke(it: PythonLexer.Token): CharSequence = it.text
}
