package app.draletro.ide.core

internal object CopiesAttributesTokenText : (PythonLexer.Token) -> CharSequence {

    override fun invoke(it: PythonLexer.Token): CharSequence = it.text
}
